package quararix.bytecode.intensifier;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import org.apache.log4j.Logger;

public class ByteCodeIntensifierTransformer implements ClassFileTransformer
{
	
	private static final Logger LOG = Logger.getLogger(ByteCodeIntensifierTransformer.class);

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
							ProtectionDomain protectionDomain,
							byte[] bytes) throws IllegalClassFormatException {
		
		if(className == null){
			return new byte[0];
		}
		
		try {
			
			//类名以“/”做分割符，在进行类名比较前，将“/”转为“.”
			className = className.replaceAll("/", ".");

			if (ByteCodeIntensifierModule.INTENSIFIER_MARIADB_V2.equals(className)) {
				return ByteCodeIntensifierUtils.intensifierConstructors(className, 1, "{quararix.bytecode.intensifier.jdbc.MariadbIntensifier.intensifierResults($10);}");
			} else if (ByteCodeIntensifierModule.INTENSIFIER_MARIADB_V3.equals(className)) {
				return ByteCodeIntensifierUtils.intensifierConstructors(className, 0, "{quararix.bytecode.intensifier.jdbc.MariadbIntensifier.intensifierQueryPacket($1);}");
			} else if (ByteCodeIntensifierModule.INTENSIFIER_MYSQL_V5.equals(className)) {
				return ByteCodeIntensifierUtils.intensifierBefore(className, "sendFileToServer", "{quararix.bytecode.intensifier.jdbc.MySqlIoIntensifier.intensifierSendFileToServer($2);}");
			} else if (ByteCodeIntensifierModule.INTENSIFIER_MYSQL_V6.equals(className)) {
				return ByteCodeIntensifierUtils.intensifierBefore(className, "sendFileToServer", "{quararix.bytecode.intensifier.jdbc.MySqlIoIntensifier.intensifierSendFileToServer($2);}");
			} else if (ByteCodeIntensifierModule.INTENSIFIER_MYSQL_V8.equals(className)) {
				return ByteCodeIntensifierUtils.intensifierBefore(className, "sendFileToServer", "{quararix.bytecode.intensifier.jdbc.MySqlIoIntensifier.intensifierSendFileToServer($1);}");
			}

			return new byte[0];
			
		} catch (Exception e) {
			//增强失败
			LOG.info("intensifier fail, message -> " + e.getMessage());
			return new byte[0];
		}

	}
	
}
