package quararix.bytecode.intensifier;

import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.UnmodifiableClassException;

import org.apache.log4j.Logger;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.AttributeInfo;
import javassist.bytecode.ConstPool;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.annotation.Annotation;

public final class ByteCodeIntensifierUtils {

	private static final Logger LOG = Logger.getLogger(ByteCodeIntensifierUtils.class);

	private ByteCodeIntensifierUtils() {

	}

	/**
	 * Obtain the default class pool, backed by the system class path
	 * 
	 * @return ClassPool  
	 */
	public static synchronized ClassPool getDefault() {
		
		if (defaultPool == null) {
			defaultPool = new ClassPool((ClassPool) null);
			defaultPool.appendSystemPath();
		}
		
		return defaultPool;
	}

	
	private static ClassPool defaultPool = null;

	/**
	 * 在方法前面增强 
	 * @param clazz 增强类
	 * @param method 增强方法
	 * @param content 增强内容
	 * @throws NotFoundException not found
	 * @throws CannotCompileException cannot compile
	 * @throws UnmodifiableClassException unmodifiable class
	 * @throws IOException
	 * @throws Exception
	 * @throws ClassNotFoundException not found
	 * @return byte[]
	 */
	public static byte[] intensifierBefore(String clazz, String method, String content) throws NotFoundException, CannotCompileException, UnmodifiableClassException, IOException, Exception, ClassNotFoundException {
		return intensifier(clazz, method, content, true);
	}

	/**
	 * 在方法后面增强
	 * @param clazz 增强类
	 * @param method 增强方法
	 * @param content 增强内容
	 * @throws NotFoundException not found exception
	 * @throws CannotCompileException cannot compile exception
	 * @throws UnmodifiableClassException unmodifiable class
	 * @throws IOException
	 * @throws Exception
	 * @throws ClassNotFoundException not found exception
	 * @return byte[]
	 */
	public static byte[] intensifierAfter(String clazz, String method, String content) throws NotFoundException, CannotCompileException, UnmodifiableClassException, IOException, Exception, ClassNotFoundException {
		return intensifier(clazz, method, content, false);
	}

	public static byte[] intensifierConstructors(String clazz, int constructorIndex, String content) throws NotFoundException, CannotCompileException, UnmodifiableClassException, Exception, ClassNotFoundException, IOException {

		LOG.info("in intensifierConstructors --> " + clazz);

		ClassPool pool = getDefault();

		CtClass ctClazz = pool.getOrNull(clazz);
		if (ctClazz == null) {
			throw new NotFoundException("not found " + clazz);
		}

		ctClazz.stopPruning(true);
		if (ctClazz.isFrozen()) {
			ctClazz.defrost();
		}

		CtConstructor[] ctConstructors = ctClazz.getDeclaredConstructors();

		if (ctConstructors == null) {
			throw new NotFoundException("not found Constructor");
		}

		if (ctConstructors.length <= constructorIndex) {
			throw new NotFoundException("not found Constructor " + constructorIndex);
		}

		CtConstructor ctConstructor = ctConstructors[constructorIndex];

		MethodInfo methodInfo = ctConstructor.getMethodInfo();
		AttributeInfo attributeInfo = methodInfo.getAttribute("RuntimeInvisibleAnnotations");

		if (attributeInfo == null) {
			attributeInfo = methodInfo.getAttribute("RuntimeInvisibleAnnotations");// RuntimeInvisibleAnnotations
		}

		if (attributeInfo != null) {

			Annotation annotation = ((AnnotationsAttribute) attributeInfo).getAnnotation("quararix.bytecode.intensifier.IntensifierTrue");

			if (annotation != null) {
				LOG.info(clazz + " constructors has intensifier");
				throw new Exception(clazz + " constructors has intensifier");
			}
		}

		LOG.info("confirm constructors intensifier --> " + clazz);

		// Add anotations
		ConstPool constPool = methodInfo.getConstPool();

		AnnotationsAttribute methodAttr = attributeInfo != null ? (AnnotationsAttribute) attributeInfo : new AnnotationsAttribute(constPool, "RuntimeInvisibleAnnotations");
		Annotation methodAnnot = new Annotation("quararix.bytecode.intensifier.IntensifierTrue", constPool);

		methodAttr.addAnnotation(methodAnnot);
		methodInfo.addAttribute(methodAttr);

		ctConstructor.insertBeforeBody(content);

		byte[] bytecode = ctClazz.toBytecode();

		ClassDefinition definition = new ClassDefinition(Class.forName(clazz), bytecode);

		ByteCodeIntensifierHandle.getInstance().redefineClasses(definition);

		return bytecode;
	}


	/**
	 * 开始增强
	 * @param clazz 增强类
	 * @param method 增强方法
	 * @param content 增强内容
	 * @param hasBefore has before
	 * @throws NotFoundException not found
	 * @throws CannotCompileException cannot compile
	 * @throws UnmodifiableClassException unmodifiable class
	 * @throws Exception
	 * @throws ClassNotFoundException  not found class
	 * @throws IOException
	 * @return byte[]
	 */
	public static byte[] intensifier(String clazz, String method, String content, boolean hasBefore) throws NotFoundException, CannotCompileException, UnmodifiableClassException, Exception, ClassNotFoundException, IOException {

		LOG.info("in intensifier --> " + clazz);

		ClassPool pool = getDefault();

		CtClass ctClazz = pool.getOrNull(clazz);
		if (ctClazz == null) {
			throw new NotFoundException("not found " + clazz);
		}

		CtMethod ctMethod = ctClazz.getDeclaredMethod(method);

		ctClazz.stopPruning(true);
		if (ctClazz.isFrozen()) {
			ctClazz.defrost();
		}

		MethodInfo methodInfo = ctMethod.getMethodInfo();
		AttributeInfo attributeInfo = methodInfo.getAttribute("RuntimeVisibleAnnotations");// RuntimeVisibleAnnotations

		if (attributeInfo == null || ((AnnotationsAttribute) attributeInfo).getAnnotation("quararix.bytecode.intensifier.IntensifierTrue") == null) {
			attributeInfo = methodInfo.getAttribute("RuntimeInvisibleAnnotations");// RuntimeInvisibleAnnotations
		}

		if (attributeInfo != null) {

			Annotation annotation = ((AnnotationsAttribute) attributeInfo).getAnnotation("quararix.bytecode.intensifier.IntensifierTrue");

			if (annotation != null) {
				LOG.info(clazz + " method has intensifier");
				throw new Exception(clazz + " method has intensifier");
			}
		}

		LOG.info("confirm method intensifier --> " + clazz);

		// Add anotations
		ConstPool constPool = methodInfo.getConstPool();

		AnnotationsAttribute methodAttr = attributeInfo != null ? (AnnotationsAttribute) attributeInfo : new AnnotationsAttribute(constPool, "RuntimeInvisibleAnnotations");
		Annotation methodAnnot = new Annotation("quararix.bytecode.intensifier.IntensifierTrue", constPool);

		methodAttr.addAnnotation(methodAnnot);
		methodInfo.addAttribute(methodAttr);

		if (hasBefore) {
			ctMethod.insertBefore(content);
		} else {
			ctMethod.insertAfter(content);
		}

		byte[] bytecode = ctClazz.toBytecode();

		ClassDefinition definition = new ClassDefinition(Class.forName(clazz), bytecode);

		ByteCodeIntensifierHandle.getInstance().redefineClasses(definition);

		return bytecode;
	}
}
