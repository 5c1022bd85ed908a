/*
 * Input stream over an Android raw resource. It decrypts on the fly when the resource's file name
 * ends in ".enc" and passes bytes through unchanged otherwise. For an encrypted resource,
 * initialize() must run before any read. It reads a key block from the start of the stream,
 * unwraps it with the public key of the app's signing certificate, checks a package-name hash
 * stored in it, and sets up an AES/CBC cipher. The read methods then pull 512-byte ciphertext
 * chunks through fillBuffer into a plaintext buffer and serve them from position up to limit.
 */
package com.talbenia.library;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.TypedValue;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Default android open raw stream with decryption ability.
 */
public class RawStream extends FilterInputStream {

    private Context context;
    private Cipher cipher;
    /**
     * Holds the plaintext of the latest chunk; position is the next byte to hand out and limit the
     * number of valid bytes.
     */
    private byte[] decrypted;
    private byte[] encryptedBuffer = new byte[512];
    private boolean encrypted;
    /**
     * Set once the resource is exhausted and the final block has been decrypted; from then on
     * fillBuffer reports -1.
     */
    private boolean finished = false;
    private int position = 0;
    private int limit = 0;

    public RawStream(Context context, int rawId) {
        super(context.getResources().openRawResource(rawId));
        this.context = context;
        // extract raw-file extension and check for encryption is necessary or not
        TypedValue value = new TypedValue();
        this.context.getResources().getValue(rawId, value, true);
        // value.string holds the resource's file path, whose extension decides whether decryption
        // is used.
        encrypted = value.string.toString().endsWith(".enc");
    }

    private int fillBuffer() throws IOException {
        int result;
        if (cipher == null) {
            // Reading an encrypted resource before initialize() fails here.
            throw new IOException("Cipher is not initialized");
        } else if (finished) {
            result = -1;
        } else {
            int bytesRead = super.read(encryptedBuffer, 0, encryptedBuffer.length);
            if (bytesRead == -1) {
                // Handle the end of the stream
                finished = true;
                try {
                    // doFinal gives the last plaintext with the padding removed.
                    decrypted = cipher.doFinal();
                } catch (IllegalBlockSizeException | BadPaddingException ex) {
                    // corrupt or truncated data ends the stream
                    decrypted = null;
                }
                if (decrypted != null) {
                    position = 0;
                    limit = decrypted.length;
                    result = limit;
                } else {
                    result = -1;
                }
            } else {
                try {
                    // In CBC mode update returns only whole 16-byte blocks. A short read, such as
                    // 10 bytes, can give null or an empty array, which leaves limit at 0.
                    decrypted = cipher.update(encryptedBuffer, 0, bytesRead);
                } catch (IllegalStateException ex) {
                    decrypted = null;
                }
                position = 0;
                if (decrypted == null) {
                    limit = 0;
                } else {
                    limit = decrypted.length;
                }
                // A result of 0 is not end of stream; the read loops call fillBuffer again until
                // data arrives or -1 is returned.
                result = limit;
            }
        }
        return result;
    }

    /**
     * This override method performs close operation on {@link FilterInputStream} and additionally performs
     * {@link Cipher#doFinal()} is necessary if encryption is applied.
     *
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        super.close();
        if (encrypted) {
            try {
                if (cipher != null) {
                    // doFinal here resets the cipher; padding errors are ignored because the
                    // stream is closing.
                    cipher.doFinal();
                }
            } catch (IllegalBlockSizeException ex) {
                // ignored, the stream is closed anyway
            } catch (BadPaddingException ex) {
                // ignored, the stream is closed anyway
            }
            position = 0;
            limit = 0;
        }
    }

    public boolean initialize() throws SignatureException {
        try {
            if (encrypted) {
                final Signature[] sigs = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES).signatures;
                // The first signature is the signing certificate, parsed as X.509 to get its
                // public key.
                final byte[] publicKeyBytes = sigs[0].toByteArray();
                ByteArrayInputStream inStream = new ByteArrayInputStream(publicKeyBytes);
                CertificateFactory certFact = CertificateFactory.getInstance("X509");
                X509Certificate cert = (X509Certificate) certFact.generateCertificate(inStream);
                PublicKey serverKey = cert.getPublicKey();
                final Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsaCipher.init(Cipher.DECRYPT_MODE, serverKey);
                // read the encrypted key block; its length comes first, in units of 32 bytes
                int count = super.read() * 32;
                byte[] encrypted = new byte[count];
                // The key block is read through super, so it is taken raw rather than decrypted;
                // everything after it is the AES ciphertext.
                super.read(encrypted, 0, count);
                final byte[] decryptedKey = rsaCipher.doFinal(encrypted);
                // The unwrapped block is laid out as a 20-byte SHA-1 of the package name at 0, the
                // AES key at 20 to 35 and the IV at 36 to 51. A shorter block throws and becomes a
                // SignatureException.
                byte[] extractedPackageHash = new byte[0x14];
                System.arraycopy(decryptedKey, 0, extractedPackageHash, 0, extractedPackageHash.length);
                final MessageDigest sha1Digester = MessageDigest.getInstance("SHA-1");
                final byte[] expectedBytes = context.getPackageName().getBytes("UTF-8");
                final byte[] sha1Hash = sha1Digester.digest(expectedBytes);
                // MessageDigest.isEqual compares the whole arrays in constant time.
                if (!MessageDigest.isEqual(extractedPackageHash, sha1Hash)) {
                    throw new SignatureException();
                }
                final SecretKeySpec keySpec = new SecretKeySpec(decryptedKey, 0x14, 0x10, "AES");
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(decryptedKey, 0x24, 0x10));
                return true;
            }
        } catch (Exception ex) {
            // Every failure in setup, from the package lookup to cipher init, is reported as a
            // SignatureException.
            throw new SignatureException("Piracy detected! This is non-genuine and counterfeit application", ex);
        }
        // Unencrypted resources need no setup and give false.
        return false;
    }

    @Override
    public boolean markSupported() {
        // Decrypted chunks are discarded once read, so the stream can't be rewound.
        return false;
    }

    @Override
    public int read() throws IOException {
        int result;
        if (!encrypted) {
            result = super.read();
        } else {
            // Are there buffered bytes available?
            while (position >= limit) {
                // The loop continues because fillBuffer may return 0 while the cipher waits for a
                // full block.
                if (fillBuffer() == -1) {
                    return -1;  // end of stream
                }
            }
            // The mask turns the signed byte into the 0 to 255 range that read() must return.
            result = decrypted[position++] & 0xff;
        }
        return result;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int byteCount) throws IOException {
        int result;
        if (!encrypted) {
            result = super.read(buffer, offset, byteCount);
        } else {
            while (position >= limit) {
                if (fillBuffer() == -1) {
                    return -1;  // end of stream
                }
            }
            // The count is checked only after filling, so a zero-length read may still take in a
            // chunk, and at end of stream it returns -1.
            if (byteCount <= 0) {
                result = 0;
            } else {
                // At most the rest of the current chunk is returned, which can be fewer bytes than
                // asked for, so callers must loop.
                result = limit - position;
                if (byteCount < result) {
                    result = byteCount;
                }
                // A null buffer consumes the bytes without copying them.
                if (buffer != null) {
                    System.arraycopy(decrypted, position, buffer, offset, result);
                }
                position += result;
            }
        }
        return result;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        long result;
        if (!encrypted) {
            result = super.skip(byteCount);
        } else {
            // An encrypted skip never refills the buffer. With limit 512 and position 500,
            // skipping 100 skips 12, and with an empty buffer it skips 0.
            int available = limit - position;
            if (byteCount > available) {
                byteCount = available;
            }
            // negative counts skip nothing
            if (byteCount < 0) {
                result = 0;
            } else {
                position += (int) byteCount;
                result = byteCount;
            }
        }
        return result;
    }
}
