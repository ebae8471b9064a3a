package quararix.bytecode.intensifier;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import org.apache.log4j.Logger;

public class ByteCodeIntensifierTransformer implements ClassFileTransformer {

    private static final Logger LOG = Logger.getLogger(ByteCodeIntensifierTransformer.class);

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {

        if (className == null) {
            return new byte[0];
        }

        try {

            className = className.replaceAll("/", ".");
            switch (className) {

                // MySQL
                case ByteCodeIntensifierModule.INTENSIFIER_MYSQL_V5:
                case ByteCodeIntensifierModule.INTENSIFIER_MYSQL_V6:

                    return ByteCodeIntensifierUtils.intensifierBefore(className, "sendFileToServer", "{quararix.bytecode.intensifier.jdbc.MySqlIoIntensifier.intensifierSendFileToServer($2);}");

                case ByteCodeIntensifierModule.INTENSIFIER_MYSQL_V8:

                    return ByteCodeIntensifierUtils.intensifierBefore(className, "sendFileToServer", "{quararix.bytecode.intensifier.jdbc.MySqlIoIntensifier.intensifierSendFileToServer($1);}");

                // MariaDB
                case ByteCodeIntensifierModule.INTENSIFIER_MARIADB_V2:

                    return ByteCodeIntensifierUtils.intensifierConstructors(className, 1, "{quararix.bytecode.intensifier.jdbc.MariadbIntensifier.intensifierResults($10);}");

                case ByteCodeIntensifierModule.INTENSIFIER_MARIADB_V3:

                    return ByteCodeIntensifierUtils.intensifierConstructors(className, 0, "{quararix.bytecode.intensifier.jdbc.MariadbIntensifier.intensifierQueryPacket($1);}");

                default:
                    return new byte[0];
            }

        } catch (Exception e) {

            LOG.info("intensifier fail, message -> " + e.getMessage());

            return new byte[0];
        }

    }

}
