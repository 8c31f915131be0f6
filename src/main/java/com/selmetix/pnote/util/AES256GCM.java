/*
 * Reads, writes, encrypts and decrypts two AES-GCM container layouts, held fully in memory. The
 * first is a single record: a 64-byte header, the whole ciphertext and one 16-byte tag. The second
 * is a packet stream of length-prefixed records, where a session record carries the algorithm, IV
 * and key id and each following packet is sealed separately. readEncrypted loads a file and picks
 * a parser by its first eight bytes; the parser fills a RecordInfo that decryptRecord or
 * decryptPacketStream then consumes, and decryptFile chains these steps. On the write side,
 * encryptPlain and encryptPacketStream produce the same layouts, with encryptFile and
 * encryptFilePacket supplying a random IV and a zero-padded key id. All multi-byte integers are
 * little-endian, and no mutable state is shared between calls.
 */
package com.selmetix.pnote.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256GCM {
    /**
     * Eight ASCII bytes at offset 0 that mark the single-record layout; readEncrypted sends any
     * other prefix to the packet-stream parser.
     */
    private static final byte[] MAGIC = "FSAESGCM".getBytes(StandardCharsets.US_ASCII);
    /**
     * Four-byte marker at the start of a session record; a record counts as a session only when
     * its length is exactly PACKET_SESSION_LEN and it starts with these bytes.
     */
    private static final byte[] PACKET_SESSION_MAGIC = "RAGC".getBytes(StandardCharsets.US_ASCII);
    private static final int VERSION = 1;
    /**
     * Algorithm ids are stored in header byte 10 and session byte 5; getKeyLen maps id 1 to a
     * 16-byte key and id 2 to a 32-byte key.
     */
    private static final int ALG_AES128_GCM = 1;
    private static final int ALG_AES256_GCM = 2;
    /**
     * Also checked against header byte 9 on read, and the whole header of this size is fed to GCM
     * as associated data.
     */
    private static final int HEADER_LEN = 64;
    private static final int IV_LEN = 12;
    private static final int TAG_LEN = 16;
    /**
     * Bit 0 of header byte 11; decryptRecord refuses a record without it, and encryptPlain always
     * sets it.
     */
    private static final int FLAG_FINAL = 0x0001;
    private static final int PACKET_SESSION_LEN = 36;
    private static final int PACKET_SEQ_LEN = 4;
    /**
     * Bytes each packet payload adds around its ciphertext: 4 for the sequence number plus 16 for
     * the tag, 20 in all.
     */
    private static final int PACKET_OVERHEAD = PACKET_SEQ_LEN + TAG_LEN;
    /**
     * Upper bound on a whole packet payload in encryptPacketStream; after the 20-byte overhead
     * this leaves at most 465 plaintext bytes per packet.
     */
    private static final int FILE_TRANS_BLE_PAYLOAD_MAX = 485;
    
    // 16 bytes
    private static final byte[] DEFAULT_KEY_SHENGYUN_V1 = {
        (byte)0x00,(byte)0x01,(byte)0x02,(byte)0x03,(byte)0x04,(byte)0x05,(byte)0x06,(byte)0x07,(byte)0x08,(byte)0x09,(byte)0x0a,(byte)0x0b,(byte)0x0c,(byte)0x0d,(byte)0x0e,(byte)0x0f
    };

    // 32 bytes
    private static final byte[] DEFAULT_KEY_SHENGYUN_V2 = {
        (byte)0x00,(byte)0x01,(byte)0x02,(byte)0x03,(byte)0x04,(byte)0x05,(byte)0x06,(byte)0x07,(byte)0x08,(byte)0x09,(byte)0x0a,(byte)0x0b,(byte)0x0c,(byte)0x0d,(byte)0x0e,(byte)0x0f,
        (byte)0x10,(byte)0x11,(byte)0x12,(byte)0x13,(byte)0x14,(byte)0x15,(byte)0x16,(byte)0x17,(byte)0x18,(byte)0x19,(byte)0x1a,(byte)0x1b,(byte)0x1c,(byte)0x1d,(byte)0x1e,(byte)0x1f
    };

    // 16 bytes
    private static final byte[] DEFAULT_KEY_LEGACY_V1 = {
        (byte)0x00,(byte)0x01,(byte)0x02,(byte)0x03,(byte)0x04,(byte)0x05,(byte)0x06,(byte)0x07,(byte)0x08,(byte)0x09,(byte)0x0a,(byte)0x0b,(byte)0x0c,(byte)0x0d,(byte)0x0e,(byte)0x0f
    };

    /**
     * Parsed view of either layout; which fields are filled depends on format. A single record
     * fills header, algId, iv, ciphertext and tag, a packet stream fills sessions and packets, and
     * data and plainLen are set for both.
     */
    public static class RecordInfo {
        public byte[] data;
        public String format;
        public byte[] header;
        public int algId;
        public String algName;
        public int flags;
        public boolean finalized;
        public long plainLen;
        public byte[] iv;
        public byte[] rawKeyId;
        public String keyId;
        public byte[] ciphertext;
        public byte[] tag;
        public List<PacketSession> sessions = new ArrayList<>();
        public List<PacketInfo> packets = new ArrayList<>();

        /**
         * Prints a multi-line summary; for a packet stream only the first session's IV and key id
         * are shown, even when later sessions carry others.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("format: ").append(format).append("\n");
            if ("FSAESGCM".equals(format)) {
                sb.append("alg: ").append(algName).append("\n");
                sb.append("finalized: ").append(finalized).append("\n");
                sb.append("plain_len: ").append(plainLen).append("\n");
                sb.append("iv: ").append(bytesToHex(iv)).append("\n");
                sb.append("key_id: ").append(keyId).append("\n");
            } else {
                if (!sessions.isEmpty()) sb.append("sessions: ").append(sessions.size()).append("\n");
                sb.append("packets: ").append(packets.size()).append("\n");
                sb.append("plain_len: ").append(plainLen).append("\n");
                if (!sessions.isEmpty()) {
                    sb.append("first_iv: ").append(bytesToHex(sessions.get(0).iv)).append("\n");
                    sb.append("first_key_id: ").append(sessions.get(0).keyId).append("\n");
                }
            }
            return sb.toString();
        }
    }

    /**
     * One parsed 36-byte session record; recordIndex is its position in the sessions list, not a
     * byte offset in the stream.
     */
    public static class PacketSession {
        public int algId;
        public String algName;
        public byte[] iv;
        public byte[] rawKeyId;
        public String keyId;
        public int recordIndex;
    }

    /**
     * One data packet; payload keeps the raw bytes so decryption can reuse the sequence bytes
     * exactly as stored, and session points at the latest session record that preceded it.
     */
    public static class PacketInfo {
        public byte[] payload;
        public PacketSession session;
        public int seq;
        public byte[] ciphertext;
        public byte[] tag;
    }

    /**
     * packetCount counts data packets only; the leading session record is not included.
     */
    public static class EncryptResult {
        public byte[] encryptedData;
        public int packetCount;
    }

    /**
     * Reads the whole file into memory and dispatches on the first eight bytes. Input shorter than
     * eight bytes is rejected before either parser runs, and anything not starting with MAGIC goes
     * to readPacketStream, which applies its own checks.
     */
    public static RecordInfo readEncrypted(File filePath) throws Exception {
        byte[] data = readFileToBytes(filePath);
        if (data.length < MAGIC.length) throw new Exception("File too small");
        
        byte[] magic = new byte[MAGIC.length];
        System.arraycopy(data, 0, magic, 0, MAGIC.length);
        boolean isFsaesgcm = new String(magic, StandardCharsets.US_ASCII).equals("FSAESGCM");
        
        return isFsaesgcm ? readRecord(data) : readPacketStream(data);
    }

    private static RecordInfo readRecord(byte[] data) throws Exception {
        // 80 bytes is the smallest possible record: the 64-byte header plus the tag around zero
        // bytes of plaintext.
        if (data.length < HEADER_LEN + TAG_LEN) throw new Exception("File too small for FSAESGCM");
        
        RecordInfo info = new RecordInfo();
        info.format = "FSAESGCM";
        info.data = data;
        info.header = new byte[HEADER_LEN];
        System.arraycopy(data, 0, info.header, 0, HEADER_LEN);
        
        byte[] magic = new byte[MAGIC.length];
        System.arraycopy(data, 0, magic, 0, MAGIC.length);
        if (!new String(magic, StandardCharsets.US_ASCII).equals("FSAESGCM")) {
            throw new Exception("Missing FSAESGCM magic");
        }
        
        // Header layout: 0-7 magic, 8 version, 9 header length, 10 algorithm id, 11 flags, 12-19
        // plaintext length, 20-31 IV, 32-47 key id. Bytes 48-63 are not read here, but they still
        // take part in authentication because the whole header is the AAD.
        int version = data[8] & 0xFF;
        if (version != VERSION) throw new Exception("Unsupported version: " + version);
        
        int headerLen = data[9] & 0xFF;
        if (headerLen != HEADER_LEN) throw new Exception("Unexpected header length: " + headerLen);
        
        info.algId = data[10] & 0xFF;
        if (info.algId != ALG_AES128_GCM && info.algId != ALG_AES256_GCM) {
            throw new Exception("Unsupported algorithm: " + info.algId);
        }
        info.algName = getAlgName(info.algId);
        info.flags = data[11] & 0xFF;
        // Only bit 0 of the flags is interpreted; any other bits are kept in flags and in the
        // authenticated header.
        info.finalized = (info.flags & FLAG_FINAL) != 0;
        
        info.plainLen = readLongLE(data, 12);
        
        info.iv = new byte[IV_LEN];
        System.arraycopy(data, 20, info.iv, 0, IV_LEN);
        
        info.rawKeyId = new byte[16];
        System.arraycopy(data, 32, info.rawKeyId, 0, 16);
        info.keyId = cleanKeyId(info.rawKeyId);
        
        // GCM output is as long as its input, so the file must be exactly header + plaintext +
        // tag; for plainLen 100 that is 64 + 100 + 16 = 180 bytes. Because data.length is an int
        // of at least 80, a match also proves plainLen is non-negative and fits the int casts
        // below.
        long expectedSize = HEADER_LEN + info.plainLen + TAG_LEN;
        if (data.length != expectedSize) {
            throw new Exception("File size mismatch: actual=" + data.length + " expected=" + expectedSize);
        }
        
        info.ciphertext = new byte[(int)info.plainLen];
        System.arraycopy(data, HEADER_LEN, info.ciphertext, 0, (int)info.plainLen);
        
        info.tag = new byte[TAG_LEN];
        // The tag is always the last 16 bytes of the file.
        System.arraycopy(data, data.length - TAG_LEN, info.tag, 0, TAG_LEN);
        
        return info;
    }

    /**
     * Walks records, each a 2-byte little-endian length followed by that many bytes, until the
     * input is used up exactly. A 36-byte record that starts with the session marker opens a new
     * session. Every other record is a data packet bound to the latest session, and data before
     * the first session is an error.
     */
    private static RecordInfo readPacketStream(byte[] data) throws Exception {
        RecordInfo info = new RecordInfo();
        info.format = "RAGC_PACKET_STREAM";
        info.data = data;
        
        int pos = 0;
        PacketSession currentSession = null;
        
        while (pos < data.length) {
            if (pos + 2 > data.length) throw new Exception("Truncated packet-stream length");
            
            // Example: prefix bytes E5 01 give a record length of 0x01E5 = 485.
            int recLen = readShortLE(data, pos) & 0xFFFF;
            pos += 2;
            
            // A zero length would never advance pos; the reader rejects it instead, and
            // packetRecord never writes one.
            if (recLen == 0) throw new Exception("Zero-length packet-stream record");
            if (pos + recLen > data.length) {
                throw new Exception("Truncated packet-stream record at offset " + (pos - 2));
            }
            
            byte[] payload = new byte[recLen];
            System.arraycopy(data, pos, payload, 0, recLen);
            pos += recLen;
            
            // Detection depends on both the exact 36-byte length and the marker, so a data payload
            // of exactly 36 bytes that begins with the marker is parsed as a session.
            if (recLen == PACKET_SESSION_LEN && payload.length >= PACKET_SESSION_MAGIC.length) {
                byte[] sessionMagic = new byte[PACKET_SESSION_MAGIC.length];
                System.arraycopy(payload, 0, sessionMagic, 0, PACKET_SESSION_MAGIC.length);
                
                if (new String(sessionMagic, StandardCharsets.US_ASCII).equals("RAGC")) {
                    // payload[4] is a signed byte compared against 1; any other version byte
                    // fails.
                    if (payload[4] != VERSION) {
                        throw new Exception("Unsupported packet session version: " + payload[4]);
                    }
                    
                    int algId = payload[5] & 0xFF;
                    if (algId != ALG_AES128_GCM && algId != ALG_AES256_GCM) {
                        throw new Exception("Unsupported packet algorithm: " + algId);
                    }
                    
                    currentSession = new PacketSession();
                    currentSession.algId = algId;
                    currentSession.algName = getAlgName(algId);
                    
                    // Session layout: 0-3 marker, 4 version, 5 algorithm id, 6-7 unread, 8-19 IV,
                    // 20-35 key id.
                    currentSession.iv = new byte[IV_LEN];
                    System.arraycopy(payload, 8, currentSession.iv, 0, IV_LEN);
                    
                    currentSession.rawKeyId = new byte[16];
                    System.arraycopy(payload, 20, currentSession.rawKeyId, 0, 16);
                    currentSession.keyId = cleanKeyId(currentSession.rawKeyId);
                    currentSession.recordIndex = info.sessions.size();
                    info.sessions.add(currentSession);
                    // Skips the data-packet handling, so a session record never appears in
                    // packets.
                    continue;
                }
            }
            
            if (currentSession == null) {
                throw new Exception("Packet-stream data appears before RAGC session");
            }
            // 20 bytes is the minimum, a sequence number and a tag around an empty ciphertext; an
            // empty ciphertext is accepted.
            if (payload.length < PACKET_SEQ_LEN + TAG_LEN) {
                throw new Exception("Packet-stream AES packet too short");
            }
            
            PacketInfo packet = new PacketInfo();
            packet.payload = payload;
            packet.session = currentSession;
            packet.seq = readIntLE(payload, 0);
            
            packet.ciphertext = new byte[payload.length - PACKET_SEQ_LEN - TAG_LEN];
            System.arraycopy(payload, PACKET_SEQ_LEN, packet.ciphertext, 0, packet.ciphertext.length);
            
            packet.tag = new byte[TAG_LEN];
            System.arraycopy(payload, payload.length - TAG_LEN, packet.tag, 0, TAG_LEN);
            
            info.packets.add(packet);
        }
        
        // A stream with a session but no packets is accepted and yields plainLen 0.
        if (info.sessions.isEmpty()) throw new Exception("Missing packet-stream RAGC session");
        
        // Under GCM the ciphertext length equals the plaintext length, so this sum is the
        // decrypted size.
        long totalPlainLen = 0;
        for (PacketInfo packet : info.packets) {
            totalPlainLen += packet.ciphertext.length;
        }
        info.plainLen = totalPlainLen;
        
        return info;
    }

    /**
     * Rebuilds ciphertext followed by tag, because the JCE GCM cipher expects the tag appended
     * when decrypting, and passes the stored 64 header bytes as AAD. doFinal verifies the tag
     * before returning plaintext, so a wrong key, a changed header byte or a damaged tag all
     * surface as the wrapped decryption exception.
     */
    public static byte[] decryptRecord(RecordInfo record, byte[] key) throws Exception {
        if (!record.finalized) throw new Exception("File is not finalized");
        if (!"FSAESGCM".equals(record.format)) throw new Exception("Unsupported format for record decryption: " + record.format);
        
        int keyLen = getKeyLen(record.algId);
        // The key length is checked against the algorithm named in the header before any cipher is
        // created: 16 bytes for id 1, 32 for id 2.
        if (key.length != keyLen) {
            throw new Exception("Key length must be " + keyLen + " bytes for " + record.algName);
        }
        
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LEN * 8, record.iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec);
            // The AAD must be supplied before doFinal and must match byte for byte the header
            // encryptPlain authenticated.
            cipher.updateAAD(record.header);
            
            byte[] encrypted = new byte[record.ciphertext.length + record.tag.length];
            System.arraycopy(record.ciphertext, 0, encrypted, 0, record.ciphertext.length);
            System.arraycopy(record.tag, 0, encrypted, record.ciphertext.length, record.tag.length);
            
            return cipher.doFinal(encrypted);
        } catch (Exception e) {
            throw new Exception("Decryption failed: " + e.getMessage(), e);
        }
    }

    /**
     * Decrypts packets in stored order and concatenates the plaintexts. Sequence numbers must
     * start at 0 for each session and rise by one, so a lost, repeated or reordered packet stops
     * decryption. A packet that fails its tag check aborts the whole call. The one key is used for
     * every session, and its length is rechecked per packet against that packet's session
     * algorithm.
     */
    public static byte[] decryptPacketStream(RecordInfo record, byte[] key) throws Exception {
        if (!"RAGC_PACKET_STREAM".equals(record.format)) {
            throw new Exception("Unsupported format for packet stream decryption: " + record.format);
        }
        
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PacketSession previousSession = null;
        int expectedSeq = 0;
        
        for (PacketInfo packet : record.packets) {
            PacketSession session = packet.session;
            // Comparison is by object identity. Each session record read creates a new
            // PacketSession, so a second session record restarts the count at 0 even if its bytes
            // are identical. Example: sessions A and B with packets A0, A1, B0 are accepted; A0,
            // A1, B1 is not.
            if (session != previousSession) expectedSeq = 0;
            previousSession = session;
            if (packet.seq != expectedSeq) {
                throw new Exception("Packet seq " + packet.seq + " out of order, expected " + expectedSeq);
            }
            expectedSeq++;
            int keyLen = getKeyLen(session.algId);
            
            if (key.length != keyLen) {
                throw new Exception("Key length must be " + keyLen + " bytes for " + session.algName);
            }
            
            byte[] seqLe = new byte[PACKET_SEQ_LEN];
            System.arraycopy(packet.payload, 0, seqLe, 0, PACKET_SEQ_LEN);
            
            // The AAD is six bytes: the four stored sequence bytes, then the ciphertext length as
            // 16-bit little-endian. For seq 3 and 465 bytes this is 03 00 00 00 D1 01.
            byte[] aad = new byte[6];
            System.arraycopy(seqLe, 0, aad, 0, PACKET_SEQ_LEN);
            int packetLen = packet.ciphertext.length;
            aad[4] = (byte)(packetLen & 0xFF);
            aad[5] = (byte)((packetLen >> 8) & 0xFF);
            
            // Built exactly as in encryptPacketStream, so under one session IV each sequence
            // number gives a different nonce; bytes 8-11 of the session IV are not used.
            byte[] nonce = new byte[IV_LEN];
            System.arraycopy(session.iv, 0, nonce, 0, 8);
            System.arraycopy(seqLe, 0, nonce, 8, PACKET_SEQ_LEN);
            
            try {
                SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
                GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LEN * 8, nonce);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec);
                cipher.updateAAD(aad);
                
                byte[] encrypted = new byte[packet.ciphertext.length + packet.tag.length];
                System.arraycopy(packet.ciphertext, 0, encrypted, 0, packet.ciphertext.length);
                System.arraycopy(packet.tag, 0, encrypted, packet.ciphertext.length, packet.tag.length);
                
                byte[] decrypted = cipher.doFinal(encrypted);
                output.write(decrypted);
            } catch (Exception e) {
                throw new Exception("Decryption failed for packet seq " + packet.seq + ": " + e.getMessage(), e);
            }
        }
        
        return output.toByteArray();
    }

    /**
     * Returns the ASCII text before the first zero byte, or the whole array if it holds none; for
     * the 16 bytes from keyIdBytes("abc") the result is "abc". end is set to i + 1 after each
     * non-zero byte, so a fully filled array keeps all 16 characters.
     */
    public static String cleanKeyId(byte[] raw) {
        int end = 0;
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] == 0) {
                end = i;
                break;
            }
            end = i + 1;
        }
        return new String(raw, 0, end, StandardCharsets.US_ASCII);
    }

    /**
     * Returns a copy of a built-in key for a recognized key id, after checking that the id is
     * paired with the algorithm whose key length fits that table. The two 16-byte entries go only
     * with id 1, the 32-byte entry only with id 2. Returning clone() keeps callers from changing
     * the shared static arrays.
     */
    public static byte[] getDefaultKey(String keyId, int algId) throws Exception {
        // Called only for its exception, so an unsupported algorithm id is rejected before the key
        // id is looked at.
        getKeyLen(algId);
        switch (keyId) {
            case "shengyun-v1":
                if (algId != ALG_AES128_GCM) {
                    throw new Exception("key_id 'shengyun-v1' is not valid for " + getAlgName(algId));
                }
                return DEFAULT_KEY_SHENGYUN_V1.clone();
            case "shengyun-v2":
                if (algId != ALG_AES256_GCM) {
                    throw new Exception("key_id 'shengyun-v2' is not valid for " + getAlgName(algId));
                }
                return DEFAULT_KEY_SHENGYUN_V2.clone();
            case "legacy-v1":
                if (algId != ALG_AES128_GCM) {
                    throw new Exception("key_id 'legacy-v1' is not valid for " + getAlgName(algId));
                }
                return DEFAULT_KEY_LEGACY_V1.clone();
            default:
                throw new Exception("Unknown key id: " + keyId);
        }
    }

    /**
     * Used for messages and display; an unknown id gives "Unknown" rather than throwing, unlike
     * getKeyLen.
     */
    public static String getAlgName(int algId) {
        switch (algId) {
            case ALG_AES128_GCM: return "AES128-GCM";
            case ALG_AES256_GCM: return "AES256-GCM";
            default: return "Unknown";
        }
    }

    /**
     * Also serves as the algorithm check in the encrypt paths and in getDefaultKey, since every
     * unsupported id throws here.
     */
    public static int getKeyLen(int algId) throws Exception {
        switch (algId) {
            case ALG_AES128_GCM: return 16;
            case ALG_AES256_GCM: return 32;
            default: throw new Exception("Unsupported algorithm: " + algId);
        }
    }

    /**
     * Produces the 64-byte header that readRecord parses and both directions use as AAD; bytes
     * 48-63 stay zero. iv needs at least 12 bytes and rawKeyId at least 16, or arraycopy throws;
     * only those leading bytes are copied.
     */
    public static byte[] buildHeader(long plainLen, byte[] iv, byte[] rawKeyId, int algId, int flags) throws Exception {
        if (algId != ALG_AES128_GCM && algId != ALG_AES256_GCM) {
            throw new Exception("Unsupported algorithm: " + algId);
        }
        
        byte[] header = new byte[HEADER_LEN];
        System.arraycopy(MAGIC, 0, header, 0, MAGIC.length);
        header[8] = (byte)VERSION;
        header[9] = (byte)HEADER_LEN;
        header[10] = (byte)algId;
        // The byte cast keeps only the low 8 bits of flags, matching the single flags byte
        // readRecord reads.
        header[11] = (byte)flags;
        
        writeLongLE(header, 12, plainLen);
        System.arraycopy(iv, 0, header, 20, IV_LEN);
        System.arraycopy(rawKeyId, 0, header, 32, 16);
        
        return header;
    }

    /**
     * In encrypt mode the JCE doFinal appends the 16-byte tag, so the result is header,
     * ciphertext, tag, with length 64 + plain.length + 16, the exact size readRecord requires. The
     * header records plain.length with FLAG_FINAL set and is authenticated as AAD. The same iv
     * goes into the header and into the cipher, so the reader's stored IV is the one used.
     */
    public static byte[] encryptPlain(byte[] plain, byte[] key, byte[] iv, byte[] rawKeyId, int algId) throws Exception {
        int keyLen = getKeyLen(algId);
        if (key.length != keyLen) {
            throw new Exception("Key must be " + keyLen + " bytes for " + getAlgName(algId));
        }
        
        byte[] header = buildHeader(plain.length, iv, rawKeyId, algId, FLAG_FINAL);
        
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LEN * 8, iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec);
            cipher.updateAAD(header);
            
            byte[] ciphertext = cipher.doFinal(plain);
            
            byte[] result = new byte[header.length + ciphertext.length];
            System.arraycopy(header, 0, result, 0, header.length);
            System.arraycopy(ciphertext, 0, result, header.length, ciphertext.length);
            return result;
        } catch (Exception e) {
            throw new Exception("Encryption failed: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the 36-byte session record body, leaving bytes 6 and 7 zero; unlike buildHeader it
     * requires exactly 12 IV bytes and 16 key id bytes.
     */
    public static byte[] buildPacketSession(byte[] iv, byte[] rawKeyId, int algId) throws Exception {
        if (algId != ALG_AES128_GCM && algId != ALG_AES256_GCM) {
            throw new Exception("Unsupported algorithm: " + algId);
        }
        if (iv.length != IV_LEN) {
            throw new Exception("Session iv must be " + IV_LEN + " bytes");
        }
        if (rawKeyId.length != 16) {
            throw new Exception("Raw key id must be 16 bytes");
        }
        
        byte[] session = new byte[PACKET_SESSION_LEN];
        System.arraycopy(PACKET_SESSION_MAGIC, 0, session, 0, PACKET_SESSION_MAGIC.length);
        session[4] = (byte)VERSION;
        session[5] = (byte)algId;
        System.arraycopy(iv, 0, session, 8, IV_LEN);
        System.arraycopy(rawKeyId, 0, session, 20, 16);
        
        return session;
    }

    /**
     * Prefixes a payload with its length as 2 little-endian bytes, the framing readPacketStream
     * expects. Example: a 485-byte payload gets E5 01 in front, 487 bytes in all. Length 0 is
     * refused because the reader rejects it, and lengths above 65535 do not fit in two bytes.
     */
    public static byte[] packetRecord(byte[] payload) throws Exception {
        if (payload.length == 0 || payload.length > 0xFFFF) {
            throw new Exception("Packet-stream payload length must be 1..65535");
        }
        
        byte[] result = new byte[2 + payload.length];
        result[0] = (byte)(payload.length & 0xFF);
        result[1] = (byte)((payload.length >> 8) & 0xFF);
        System.arraycopy(payload, 0, result, 2, payload.length);
        return result;
    }

    /**
     * Writes one session record, then cuts plain into chunks of packetPlainLen bytes (the last may
     * be shorter) and seals each with its own nonce and AAD. Example: 1000 bytes at 465 per packet
     * gives chunks of 465, 465 and 70 with seq 0 to 2. The output is 38 + 487 + 487 + 92 = 1104
     * bytes with packetCount 3. Empty input yields only the session record and packetCount 0.
     */
    public static EncryptResult encryptPacketStream(byte[] plain, byte[] key, byte[] iv, byte[] rawKeyId, int algId, int packetPlainLen) throws Exception {
        int keyLen = getKeyLen(algId);
        if (key.length != keyLen) {
            throw new Exception("Key must be " + keyLen + " bytes for " + getAlgName(algId));
        }
        if (packetPlainLen <= 0 || packetPlainLen > 0xFFFF) {
            throw new Exception("Packet plain length must be 1..65535");
        }
        // 465 is the largest accepted value; its packet payload is then exactly 485 bytes.
        if (packetPlainLen + PACKET_OVERHEAD > FILE_TRANS_BLE_PAYLOAD_MAX) {
            throw new Exception("Packet plain length " + packetPlainLen + 
                " exceeds BLE payload cap " + (FILE_TRANS_BLE_PAYLOAD_MAX - PACKET_OVERHEAD));
        }
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The session record is written before any packet because the reader rejects packets that
        // precede a session.
        byte[] session = buildPacketSession(iv, rawKeyId, algId);
        out.write(packetRecord(session));
        
        int seq = 0;
        int off = 0;
        
        while (off < plain.length) {
            int chunkLen = Math.min(packetPlainLen, plain.length - off);
            byte[] chunk = new byte[chunkLen];
            System.arraycopy(plain, off, chunk, 0, chunkLen);
            
            byte[] seqLe = new byte[PACKET_SEQ_LEN];
            // seq starts at 0 in every call, which is what decryptPacketStream expects for the
            // first packet after a session.
            writeIntLE(seqLe, 0, seq);
            
            // The length field here holds the plaintext chunk length, which equals the ciphertext
            // length the decryptor writes in the same place.
            byte[] aad = new byte[6];
            System.arraycopy(seqLe, 0, aad, 0, PACKET_SEQ_LEN);
            aad[4] = (byte)(chunkLen & 0xFF);
            aad[5] = (byte)((chunkLen >> 8) & 0xFF);
            
            // Nonce: first 8 bytes of the session iv followed by the little-endian sequence number
            byte[] nonce = new byte[IV_LEN];
            System.arraycopy(iv, 0, nonce, 0, 8);
            System.arraycopy(seqLe, 0, nonce, 8, PACKET_SEQ_LEN);
            
            try {
                SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
                GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LEN * 8, nonce);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec);
                cipher.updateAAD(aad);
                
                byte[] encrypted = cipher.doFinal(chunk);
                
                // encrypted already ends with the 16-byte tag, so the payload is seq, ciphertext,
                // tag, the layout readPacketStream splits apart.
                byte[] packetPayload = new byte[PACKET_SEQ_LEN + encrypted.length];
                System.arraycopy(seqLe, 0, packetPayload, 0, PACKET_SEQ_LEN);
                System.arraycopy(encrypted, 0, packetPayload, PACKET_SEQ_LEN, encrypted.length);
                
                out.write(packetRecord(packetPayload));
                seq++;
                // Advancing by packetPlainLen overshoots after the final short chunk, which simply
                // ends the loop.
                off += packetPlainLen;
            } catch (Exception e) {
                throw new Exception("Encryption failed for packet seq " + seq + ": " + e.getMessage(), e);
            }
        }
        
        EncryptResult result = new EncryptResult();
        result.encryptedData = out.toByteArray();
        result.packetCount = seq;
        return result;
    }

    /**
     * Decodes two characters per byte, so "0aFF" gives 0x0a, 0xff. Null and odd-length input throw
     * here; a non-hex pair throws NumberFormatException from Integer.parseInt.
     */
    public static byte[] hexStringToBytes(String hexString) throws Exception {
        if (hexString == null || hexString.length() % 2 != 0) {
            throw new Exception("Invalid hex string");
        }
        
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int index = i * 2;
            int val = Integer.parseInt(hexString.substring(index, index + 2), 16);
            bytes[i] = (byte) val;
        }
        return bytes;
    }

    /**
     * Lowercase, two digits per byte; the 0xFF mask stops negative bytes from printing as
     * sign-extended values.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Reads in 8192-byte chunks until end of stream, so the whole file is held in memory;
     * try-with-resources closes the stream even when reading fails.
     */
    private static byte[] readFileToBytes(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
        return out.toByteArray();
    }

    /**
     * FileOutputStream opened this way replaces any existing file content.
     */
    public static void writeBytesToFile(byte[] data, File file) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
        }
    }

    /**
     * Masking each byte with 0xFF stops sign extension, so bytes FF FF read as 65535 rather than
     * -1.
     */
    private static int readShortLE(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * Byte 3 lands in the sign bit, so stored values of 0x80000000 and above come back negative.
     */
    private static int readIntLE(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) |
               ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
    }

    /**
     * Each byte is widened to long before shifting; an int shifted by 32 or more would wrap the
     * shift distance and mix up bytes.
     */
    private static long readLongLE(byte[] data, int offset) {
        return ((long)(data[offset] & 0xFF)) | ((long)(data[offset + 1] & 0xFF) << 8) |
               ((long)(data[offset + 2] & 0xFF) << 16) | ((long)(data[offset + 3] & 0xFF) << 24) |
               ((long)(data[offset + 4] & 0xFF) << 32) | ((long)(data[offset + 5] & 0xFF) << 40) |
               ((long)(data[offset + 6] & 0xFF) << 48) | ((long)(data[offset + 7] & 0xFF) << 56);
    }

    /**
     * Inverse of readIntLE, least significant byte first: seq 258 is written as 02 01 00 00.
     */
    private static void writeIntLE(byte[] data, int offset, int value) {
        data[offset] = (byte)(value & 0xFF);
        data[offset + 1] = (byte)((value >> 8) & 0xFF);
        data[offset + 2] = (byte)((value >> 16) & 0xFF);
        data[offset + 3] = (byte)((value >> 24) & 0xFF);
    }

    /**
     * Inverse of readLongLE; it fills the header's 8-byte plaintext length field.
     */
    private static void writeLongLE(byte[] data, int offset, long value) {
        data[offset] = (byte)(value & 0xFF);
        data[offset + 1] = (byte)((value >> 8) & 0xFF);
        data[offset + 2] = (byte)((value >> 16) & 0xFF);
        data[offset + 3] = (byte)((value >> 24) & 0xFF);
        data[offset + 4] = (byte)((value >> 32) & 0xFF);
        data[offset + 5] = (byte)((value >> 40) & 0xFF);
        data[offset + 6] = (byte)((value >> 48) & 0xFF);
        data[offset + 7] = (byte)((value >> 56) & 0xFF);
    }

    /**
     * Twelve bytes from a fresh SecureRandom; single-record encryption uses all twelve as the GCM
     * IV, while the packet stream uses only the first eight as its nonce prefix.
     */
    public static byte[] generateRandomIV() {
        byte[] iv = new byte[IV_LEN];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    /**
     * Encodes the id as ASCII and zero-pads it to 16 bytes, which cleanKeyId reverses by cutting
     * at the first zero; longer ids are rejected rather than truncated.
     */
    public static byte[] keyIdBytes(String keyId) throws Exception {
        byte[] data = keyId.getBytes(StandardCharsets.US_ASCII);
        if (data.length > 16) throw new Exception("Key id must be at most 16 ASCII bytes");
        byte[] result = new byte[16];
        System.arraycopy(data, 0, result, 0, data.length);
        return result;
    }

    /**
     * Parses the file, then routes by the format string the parser set.
     */
    public static byte[] decryptFile(File encryptedFile, byte[] key) throws Exception {
        RecordInfo record = readEncrypted(encryptedFile);
        if ("FSAESGCM".equals(record.format)) {
            return decryptRecord(record, key);
        } else if ("RAGC_PACKET_STREAM".equals(record.format)) {
            return decryptPacketStream(record, key);
        } else {
            throw new Exception("Unsupported format: " + record.format);
        }
    }

    /**
     * Each call draws a new random IV; the result is a complete single-record file body ready for
     * writeBytesToFile.
     */
    public static byte[] encryptFile(byte[] plain, byte[] key, String keyId, int algId) throws Exception {
        byte[] iv = generateRandomIV();
        byte[] rawKeyId = keyIdBytes(keyId);
        return encryptPlain(plain, key, iv, rawKeyId, algId);
    }

    /**
     * Packet-stream counterpart of encryptFile; encryptPacketStream limits packetPlainLen to
     * 1..465.
     */
    public static EncryptResult encryptFilePacket(byte[] plain, byte[] key, String keyId, int algId, int packetPlainLen) throws Exception {
        byte[] iv = generateRandomIV();
        byte[] rawKeyId = keyIdBytes(keyId);
        return encryptPacketStream(plain, key, iv, rawKeyId, algId, packetPlainLen);
    }
}
