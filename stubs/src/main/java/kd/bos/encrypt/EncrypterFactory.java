// Stand-in for the platform class kd.bos.encrypt.EncrypterFactory.
package kd.bos.encrypt;

public class EncrypterFactory {

    private static final Encrypter ENCRYPTER = new Encrypter();

    public static Encrypter getEncrypter() {
        return ENCRYPTER;
    }
}
