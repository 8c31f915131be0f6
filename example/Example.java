import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import com.selmetix.pnote.util.AES256GCM;

// Encrypts INPUT into an FSAESGCM record and a RAGC packet stream, then reads and decrypts both.
// Run after the build: java -cp target/classes example/Example.java INPUT
public class Example {
    /**
     * Algorithm codes written into the headers: 1 for AES128-GCM, 2 for AES256-GCM.
     */
    private static final int ALG_AES128_GCM = 1;
    private static final int ALG_AES256_GCM = 2;
    private static final int PACKET_PLAIN_LEN = 465; // 4-byte seq + 465 + 16-byte tag = 485-byte BLE payload

    public static void main(String[] args) throws Exception {
        File input = new File(args[0]);
        byte[] plain = Files.readAllBytes(input.toPath());

        // Each key id is tied to one algorithm. shengyun-v2 gives a 32-byte AES256 key and
        // shengyun-v1 a 16-byte AES128 key; mixing them throws.
        byte[] key256 = AES256GCM.getDefaultKey("shengyun-v2", ALG_AES256_GCM);
        File record = new File(input.getPath() + ".fsaesgcm");
        AES256GCM.writeBytesToFile(AES256GCM.encryptFile(plain, key256, "shengyun-v2", ALG_AES256_GCM), record);

        byte[] key128 = AES256GCM.getDefaultKey("shengyun-v1", ALG_AES128_GCM);
        File stream = new File(input.getPath() + ".ragc");
        // A 1000-byte input is cut into chunks of 465, 465 and 70 bytes, one sealed packet each.
        AES256GCM.EncryptResult packets = AES256GCM.encryptFilePacket(plain, key128, "shengyun-v1", ALG_AES128_GCM, PACKET_PLAIN_LEN);
        AES256GCM.writeBytesToFile(packets.encryptedData, stream);

        System.out.println(record + "\n" + AES256GCM.readEncrypted(record));
        // decryptFile tells the two formats apart from the file itself, so only the key differs
        // between the calls.
        System.out.println("decrypted matches input: " + Arrays.equals(plain, AES256GCM.decryptFile(record, key256)));
        System.out.println();
        System.out.println(stream + "\n" + AES256GCM.readEncrypted(stream));
        System.out.println("decrypted matches input: " + Arrays.equals(plain, AES256GCM.decryptFile(stream, key128)));
    }
}
