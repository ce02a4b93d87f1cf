// Stand-in for the platform class kd.bos.encrypt.Encrypters: values pass through as they are.
package kd.bos.encrypt;

public class Encrypters {

    public static String decode(String value) {
        return EncrypterFactory.getEncrypter().decode(value);
    }
}
