// Stand-in for the platform class kd.bos.encrypt.Encrypter: values pass through as they are.
package kd.bos.encrypt;

public class Encrypter {

    public String decode(String value) {
        return value;
    }
}
