package quararix.bytecode.intensifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import javax.servlet.ServletContext;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;

public final class QuararixVirtualMachine {
	private static Class<?> virtualMachine;
	private static Class<?> attachProvider;
	private static Method attachVirtualMachine;
	private static Method attach;
	private static Method detach;
	private static Method remoteDataDump;
	private static Method heapHisto;
	private static Method dumpHeap;
	private static Method loadAgent;

	private Object vm;

	/**
	 * 通过pid连接一个java进程
	 *
	 * @param pid 字符串通常是一个pid,尽管这一点并不是强制性的。
	 * @return the attached VirtualMachine (never <tt>null</tt>)
	 * @throws IOException                 if an I/O error occurs
	 */
	public static QuararixVirtualMachine attach(String pid) throws java.io.IOException {
		try {
			ClassLoader loader = QuararixVirtualMachine.class.getClassLoader();
			ClassLoader toolsLoader = null;
			if (attach == null) {
				try {
					initAttach(loader);
				} catch (Throwable e) {
					ServletContext context = (ServletContext) ByteCodeIntensifierModule.getInstance().getFramework().getServletContext();
					URL u = context.getResource("/WEB-INF/tools/tools.jar");
					if ("jar".equals(u.getProtocol())) {
						File f = FileUtil.createTempFile("QuararixVirtualMachine", "tools.jar");
						f.deleteOnExit();
						try (InputStream in = u.openStream(); FileOutputStream fos = new FileOutputStream(f)) {
							byte[] buff = new byte[4096];
							int readed;
							while ((readed = in.read(buff)) >= 0) {
								fos.write(buff, 0, readed);
							}
						}
						toolsLoader = new URLClassLoader(new URL[]{f.toURI().toURL()}, QuararixVirtualMachine.class.getClassLoader());
					} else {
						toolsLoader = new URLClassLoader(new URL[]{u}, QuararixVirtualMachine.class.getClassLoader());
					}
					initAttach(toolsLoader);
				}
			}
			Object vm = null;
			try {
				vm = attach.invoke(null, pid);
			} catch (java.lang.reflect.InvocationTargetException e) {
				if ("Can not attach to current VM".equals(e.getCause().getMessage())) {
					e.printStackTrace();
					throw new QuararixException(CommonErrorCode.ATTACH_CURRENT_VM_ERROR);
				}
				if (attachVirtualMachine == null) {
					try {
						initProvider(toolsLoader == null ? loader : toolsLoader);
					} catch (Exception ex) {
						if (toolsLoader != null) {
							ex.printStackTrace();
							throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, ex);
						}
						ServletContext context = (ServletContext) ByteCodeIntensifierModule.getInstance().getFramework().getServletContext();
						URL u = context.getResource("/WEB-INF/tools/tools.jar");
						if ("jar".equals(u.getProtocol())) {
							File f = FileUtil.createTempFile("QuararixVirtualMachine", "tools.jar");
							f.deleteOnExit();
							try (InputStream in = u.openStream()) {
								java.nio.file.Files.copy(in, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
							}
							u = f.toURI().toURL();
						}
						toolsLoader = new URLClassLoader(new URL[]{u}, QuararixVirtualMachine.class.getClassLoader());
						initProvider(toolsLoader);
					}
				}
				vm = attachVirtualMachine.invoke(attachProvider.newInstance(), pid);
			}
			return new QuararixVirtualMachine(vm);
		} catch (QuararixException e) {
			e.printStackTrace();
			throw e;
		} catch (java.lang.reflect.InvocationTargetException e) {
			if (e.getCause() instanceof IOException) {
				e.printStackTrace();
				throw (IOException) e.getCause();
			} else {
				e.printStackTrace();
				throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e.getCause());
			}
		} catch (Throwable e) {
			e.printStackTrace();
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	private static void initProvider(ClassLoader loader) throws Exception {
		String osName = System.getProperty("os.name");
		if (osName.toLowerCase().contains("windows")) {
			attachProvider = loader.loadClass("sun.tools.attach.WindowsAttachProvider");
		} else if (osName.toLowerCase().contains("linux")) {
			attachProvider = loader.loadClass("sun.tools.attach.LinuxAttachProvider");
		} else if (osName.toLowerCase().contains("solaris") || osName.toLowerCase().contains("sparc")) {
			attachProvider = loader.loadClass("sun.tools.attach.SolarisAttachProvider");
		} else if (osName.toLowerCase().contains("mac os")) {
			attachProvider = loader.loadClass("sun.tools.attach.BsdAttachProvider");
		} else {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR).setDetail(osName);
		}
		attachVirtualMachine = attachProvider.getMethod("attachVirtualMachine", String.class);
	}

	private static void initAttach(ClassLoader loader) throws Exception {
		virtualMachine = loader.loadClass("com.sun.tools.attach.VirtualMachine");
		attach = virtualMachine.getMethod("attach", String.class);
	}

	private void initVm() throws Exception {
		Class<? extends Object> clz = vm.getClass();
		remoteDataDump = clz.getMethod("remoteDataDump", Object[].class);
		heapHisto = clz.getMethod("heapHisto", Object[].class);
		dumpHeap = clz.getMethod("dumpHeap", Object[].class);
		detach = clz.getMethod("detach");
		loadAgent = clz.getMethod("loadAgent", String.class);
	}

	private QuararixVirtualMachine(Object vm) throws Exception {
		this.vm = vm;
		if (detach == null)
			initVm();
	}

	public InputStream remoteDataDump(String cmd) throws Exception {
		try {
			return (InputStream) remoteDataDump.invoke(vm, new Object[]{new Object[]{cmd}});
		} catch (java.lang.reflect.InvocationTargetException e) {
			if (e.getCause() instanceof Exception)
				throw (Exception) e.getCause();
			else
				throw (Error) e.getCause();
		} catch (Throwable e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	public InputStream heapHisto(String opt) throws Exception {
		try {
			return (InputStream) heapHisto.invoke(vm, new Object[]{new Object[]{opt}});
		} catch (java.lang.reflect.InvocationTargetException e) {
			if (e.getCause() instanceof Exception)
				throw (Exception) e.getCause();
			else
				throw (Error) e.getCause();
		} catch (Throwable e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	public InputStream dumpHeap(String path, String opt) throws Exception {
		try {
			return (InputStream) dumpHeap.invoke(vm, new Object[]{new Object[]{path, opt}});
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception)
				throw (Exception) e.getCause();
			else
				throw (Error) e.getCause();
		} catch (Throwable e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	public void detach() throws Exception {
		try {
			detach.invoke(vm);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception)
				throw (Exception) e.getCause();
			else
				throw (Error) e.getCause();
		} catch (Throwable e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}

	}

	public void loadAgent(String path) throws Exception {
		try {
			loadAgent.invoke(vm, path);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception)
				throw (Exception) e.getCause();
			else
				throw (Error) e.getCause();
		} catch (Throwable e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}
}
