/*
 * Exercises the AES-GCM utility through its two on-disk formats: a single FSAESGCM record with a
 * 64-byte header and a trailing 16-byte tag, and a RAGC packet stream made of length-prefixed
 * session and packet records. Each test builds ciphertext in memory with the record or stream
 * helpers, writes it to a temporary file, and reads it back through readEncrypted or decryptFile.
 * Byte-level assertions pin header offsets, while failure tests corrupt, truncate or reorder
 * copies of valid output and match substrings of the exception messages.
 */
package com.selmetix.pnote.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class AES256GCMTest {
    private static final int AES128 = 1;
    private static final int AES256 = 2;

    /**
     * JUnit creates a fresh folder per test and deletes it afterwards, so files from write never
     * outlive one test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] plain(int len) {
        byte[] data = new byte[len];
        // Seeding with the length makes the data repeatable: two calls with the same length return
        // identical bytes.
        new Random(len).nextBytes(data);
        return data;
    }

    private File write(byte[] data) throws Exception {
        File file = tmp.newFile();
        AES256GCM.writeBytesToFile(data, file);
        return file;
    }

    private static void fails(String message, ThrowingRunnable call) {
        // Any exception type passes; only the message substring is checked, and the full message
        // is reported if it does not match.
        Exception e = assertThrows(Exception.class, call);
        assertTrue(e.getMessage(), e.getMessage().contains(message));
    }

    private static int le16(byte[] data, int off) {
        // Reads an unsigned two-byte little-endian value; the masks stop sign extension of bytes
        // at or above 0x80.
        return (data[off] & 0xFF) | (data[off + 1] & 0xFF) << 8;
    }

    private byte[] record(byte[] plain) throws Exception {
        return AES256GCM.encryptFile(plain, AES256GCM.getDefaultKey("shengyun-v2", AES256), "shengyun-v2", AES256);
    }

    private byte[] stream(byte[] plain, int packetLen) throws Exception {
        return AES256GCM.encryptFilePacket(plain, AES256GCM.getDefaultKey("shengyun-v1", AES128), "shengyun-v1", AES128, packetLen).encryptedData;
    }

    @Test
    public void readEncryptedInspectsBothFormats() throws Exception {
        byte[] data = record(plain(100));
        AES256GCM.RecordInfo info = AES256GCM.readEncrypted(write(data));
        assertEquals("FSAESGCM", info.format);
        assertEquals("AES256-GCM", info.algName);
        assertTrue(info.finalized);
        assertEquals(100, info.plainLen);
        // In the FSAESGCM header the 12-byte IV sits at offsets 20 to 31.
        assertArrayEquals(Arrays.copyOfRange(data, 20, 32), info.iv);
        assertEquals("shengyun-v2", info.keyId);

        byte[] packets = stream(plain(1000), 465);
        info = AES256GCM.readEncrypted(write(packets));
        assertEquals("RAGC_PACKET_STREAM", info.format);
        assertEquals(1, info.sessions.size());
        assertEquals("AES128-GCM", info.sessions.get(0).algName);
        // The stream starts with a 2-byte length prefix, so the session's IV at session offsets 8
        // to 19 lands at file offsets 10 to 21.
        assertArrayEquals(Arrays.copyOfRange(packets, 2 + 8, 2 + 20), info.sessions.get(0).iv);
        assertEquals("shengyun-v1", info.sessions.get(0).keyId);
        // 1000 bytes in 465-byte chunks gives 465, 465 and 70, hence three packets.
        assertEquals(3, info.packets.size());
        assertEquals(1000, info.plainLen);
    }

    @Test
    public void decryptFileGivesPlaintextOfBothFormats() throws Exception {
        byte[] plain = plain(1000);
        // The record was encrypted with the shengyun-v2 default key, so decryption only succeeds
        // if this literal equals that key.
        assertArrayEquals(plain, AES256GCM.decryptFile(write(record(plain)),
            AES256GCM.hexStringToBytes("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f")));
        assertArrayEquals(plain, AES256GCM.decryptFile(write(stream(plain, 100)), AES256GCM.getDefaultKey("shengyun-v1", AES128)));
    }

    @Test
    public void encryptFileWritesFsaesgcmRecord() throws Exception {
        byte[] data = record(plain(300));
        // 64-byte header plus 300 ciphertext bytes plus the 16-byte tag gives 380.
        assertEquals(64 + 300 + 16, data.length);
        assertEquals("FSAESGCM", new String(data, 0, 8, StandardCharsets.US_ASCII));
        assertEquals(1, data[8]);
        // Byte 9 holds the header length, 64, and bytes 12 and 13 hold the plaintext length.
        assertEquals(64, data[9]);
        assertEquals(AES256, data[10]);
        assertEquals(1, data[11]);
        assertEquals(300, le16(data, 12));
        assertArrayEquals(AES256GCM.keyIdBytes("shengyun-v2"), Arrays.copyOfRange(data, 32, 48));
    }

    @Test
    public void encryptFilePacketChunksIntoRagcStream() throws Exception {
        AES256GCM.EncryptResult result = AES256GCM.encryptFilePacket(plain(250), AES256GCM.getDefaultKey("legacy-v1", AES128), "legacy-v1", AES128, 100);
        byte[] data = result.encryptedData;
        assertEquals(3, result.packetCount);
        // The first record is the 36-byte session, preceded by its little-endian length.
        assertEquals(36, le16(data, 0));
        assertEquals("RAGC", new String(data, 2, 4, StandardCharsets.US_ASCII));
        assertEquals(1, data[2 + 4]);
        assertEquals(AES128, data[2 + 5]);
        assertArrayEquals(AES256GCM.keyIdBytes("legacy-v1"), Arrays.copyOfRange(data, 2 + 20, 2 + 36));
        int pos = 2 + 36;
        int[] chunks = {100, 100, 50};
        for (int seq = 0; seq < chunks.length; seq++) {
            // With 250 bytes and packetLen 100 the chunks are 100, 100 and 50, so the packet
            // lengths are 120, 120 and 70: 4 sequence bytes, the chunk and the tag.
            assertEquals(4 + chunks[seq] + 16, le16(data, pos));
            // Only the low two of the four sequence bytes are read, which is enough for sequence
            // numbers 0 to 2.
            assertEquals(seq, le16(data, pos + 2));
            pos += 2 + le16(data, pos);
        }
        // 38 + 122 + 122 + 72 = 354, so the stream must end exactly after the last packet.
        assertEquals(data.length, pos);
    }

    @Test
    public void getDefaultKeyByKeyIdAndAlgorithm() throws Exception {
        assertEquals(16, AES256GCM.getDefaultKey("shengyun-v1", AES128).length);
        assertEquals(32, AES256GCM.getDefaultKey("shengyun-v2", AES256).length);
        assertEquals(16, AES256GCM.getDefaultKey("legacy-v1", AES128).length);
    }

    @Test
    public void tamperedOrWrongKeyFailsAuthentication() throws Exception {
        byte[] plain = plain(200);
        byte[] key = AES256GCM.getDefaultKey("shengyun-v2", AES256);
        byte[] data = record(plain);
        byte[] wrongKey = key.clone();
        wrongKey[0] ^= 1;
        fails("Decryption failed", () -> AES256GCM.decryptFile(write(data), wrongKey));
        byte[] flippedCiphertext = data.clone();
        flippedCiphertext[64 + 5] ^= 1;
        fails("Decryption failed", () -> AES256GCM.decryptFile(write(flippedCiphertext), key));
        byte[] flippedHeader = data.clone();
        // Byte 60 lies inside the header, so this expects header bytes to be authenticated along
        // with the ciphertext.
        flippedHeader[60] ^= 1;
        fails("Decryption failed", () -> AES256GCM.decryptFile(write(flippedHeader), key));
        byte[] packets = stream(plain, 100);
        // The last 20 bytes are the final 4 ciphertext bytes and the 16-byte tag of packet seq 1,
        // so this flips ciphertext, not the tag.
        packets[packets.length - 20] ^= 1;
        fails("Decryption failed for packet seq 1", () -> AES256GCM.decryptFile(write(packets), AES256GCM.getDefaultKey("shengyun-v1", AES128)));
        byte[] dropped = stream(plain(300), 100); // session 38 bytes, then three 122-byte packets
        // Copies packet seq 2 over the seq 1 slot; after truncation the stream holds seq 0 then
        // seq 2, so the gap is detected.
        System.arraycopy(dropped, 38 + 2 * 122, dropped, 38 + 122, 122);
        fails("Packet seq 2 out of order, expected 1", () -> AES256GCM.decryptFile(write(Arrays.copyOf(dropped, 38 + 2 * 122)), AES256GCM.getDefaultKey("shengyun-v1", AES128)));
    }

    @Test
    public void keyRulesAreEnforced() throws Exception {
        byte[] key128 = AES256GCM.getDefaultKey("shengyun-v1", AES128);
        fails("Key must be 32 bytes", () -> AES256GCM.encryptFile(plain(10), key128, "shengyun-v2", AES256));
        // The required key length follows the algorithm stored in the file: AES256 needs 32 bytes,
        // AES128 needs 16.
        fails("Key length must be 32 bytes", () -> AES256GCM.decryptFile(write(record(plain(10))), key128));
        fails("Key length must be 16 bytes", () -> AES256GCM.decryptFile(write(stream(plain(10), 100)), AES256GCM.getDefaultKey("shengyun-v2", AES256)));
        fails("Unknown key id", () -> AES256GCM.getDefaultKey("shengyun-v3", AES128));
        fails("not valid for AES256-GCM", () -> AES256GCM.getDefaultKey("shengyun-v1", AES256));
        fails("Unsupported algorithm: 3", () -> AES256GCM.getDefaultKey("shengyun-v1", 3));
        fails("Invalid hex string", () -> AES256GCM.hexStringToBytes("abc"));
        // An even-length string with non-hex digits passes the length check and fails during digit
        // parsing instead.
        assertThrows(NumberFormatException.class, () -> AES256GCM.hexStringToBytes("zz"));
        // The key id has 17 characters, one more than the 16-byte key id field.
        fails("at most 16", () -> AES256GCM.encryptFile(plain(10), key128, "shengyun-v1-long!", AES128));
    }

    @Test
    public void malformedFsaesgcmRecordsAreRejected() throws Exception {
        byte[] data = record(plain(50));
        // Seven bytes cannot hold the 8-byte magic. 79 bytes is one short of a 64-byte header plus
        // a 16-byte tag.
        fails("File too small", () -> AES256GCM.readEncrypted(write(Arrays.copyOf(data, 7))));
        fails("File too small for FSAESGCM", () -> AES256GCM.readEncrypted(write(Arrays.copyOf(data, 79))));
        // One extra byte breaks the rule that the size equals 64 + plainLen + 16.
        fails("File size mismatch", () -> AES256GCM.readEncrypted(write(Arrays.copyOf(data, data.length + 1))));
        byte[] version = data.clone();
        version[8] = 2;
        fails("Unsupported version: 2", () -> AES256GCM.readEncrypted(write(version)));
        byte[] alg = data.clone();
        alg[10] = 3;
        fails("Unsupported algorithm: 3", () -> AES256GCM.readEncrypted(write(alg)));
        byte[] open = data.clone();
        open[11] = 0;
        // An unfinalized record still reads, but decryptFile refuses it.
        fails("File is not finalized", () -> AES256GCM.decryptFile(write(open), AES256GCM.getDefaultKey("shengyun-v2", AES256)));
    }

    @Test
    public void malformedPacketStreamsAreRejected() throws Exception {
        byte[] data = stream(plain(150), 100);
        // An extra trailing byte leaves a one-byte length prefix where two are needed.
        fails("Truncated packet-stream length", () -> AES256GCM.readEncrypted(write(Arrays.copyOf(data, data.length + 1))));
        fails("Truncated packet-stream record", () -> AES256GCM.readEncrypted(write(Arrays.copyOf(data, data.length - 1))));
        // Two extra zero bytes form a length prefix of 0.
        fails("Zero-length packet-stream record", () -> AES256GCM.readEncrypted(write(Arrays.copyOf(data, data.length + 2))));
        // Dropping the length prefix and the 36-byte session leaves packet records with no session
        // before them.
        byte[] noSession = Arrays.copyOfRange(data, 2 + 36, data.length);
        fails("before RAGC session", () -> AES256GCM.readEncrypted(write(noSession)));
    }

    @Test
    public void packetLengthMustFitBlePayload() throws Exception {
        fails("must be 1..65535", () -> stream(plain(10), 0));
        fails("exceeds BLE payload cap 465", () -> stream(plain(10), 466));
        // 465 bytes fit in one packet of 4 + 465 + 16 = 485 bytes, giving 2 + 36 + 2 + 485 = 525
        // in total.
        assertEquals(2 + 36 + 2 + 485, stream(plain(465), 465).length);
    }

    @Test
    public void concatenatedStreamsReadAsSessionsInOrder() throws Exception {
        byte[] first = plain(120);
        byte[] second = plain(300);
        byte[] a = stream(first, 100);
        byte[] b = stream(second, 100);
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        File file = write(both);
        AES256GCM.RecordInfo info = AES256GCM.readEncrypted(file);
        assertEquals(2, info.sessions.size());
        // 120 bytes split into 100 and 20, and 300 into three chunks of 100, so five packets
        // across two sessions.
        assertEquals(5, info.packets.size());
        byte[] expected = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, expected, first.length, second.length);
        // Both streams use the same key, so decryption runs across the session boundary and
        // returns the two plaintexts in file order.
        assertArrayEquals(expected, AES256GCM.decryptFile(file, AES256GCM.getDefaultKey("shengyun-v1", AES128)));
    }
}
