/*
 * Builds a Motion JPEG AVI file in one pass, then fixes it up in place. Each inner class holds one
 * header piece as fields and serializes it in toBytes, reading the outer writer's width, height,
 * frame rate and frame count. swapInt with intToBytes, and swapShort with shortToBytes, turn
 * numbers into little-endian bytes. open, addFrame and finish share the stream, its channel, the
 * idx1 index and frameCount, and must run in that order. Every header has a fixed size, which is
 * why finish can rewrite fields at fixed offsets.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Writes frames as an AVI file with one MJPG video stream. open writes the headers, addFrame
 * appends one chunk per frame, and finish appends the index and patches the two size fields and
 * the two frame counts that were written as 0.
 */
public class MjpegAviWriter extends VideoMuxer {

    /**
     * Kept so finish can read the final length and reopen the same file for patching.
     */
    private File outputFile;
    private FileOutputStream outputStream;
    /**
     * The stream's own channel. Its position is the file offset of the next byte written, since
     * FileOutputStream writes without buffering.
     */
    private FileChannel channel;

    /**
     * Gets one entry per frame in addFrame; created by open and serialized by finish.
     */
    private IndexChunk index = null;

    /**
     * Counts the frames addFrame wrote in full; finish writes it into the avih and strh headers.
     */
    private int frameCount = 0;

    /**
     * File offset of the movi LIST tag. finish patches the size field 4 bytes past it.
     */
    private long moviStart = 0;

    /**
     * Creates the file named by getOutputFilePath() and writes every header up to the movi LIST. Returns
     * false on any exception.
     */
    @Override
    public boolean open() {

        frameCount = 0;
        moviStart = 0;

        // getOutputFilePath comes from VideoMuxer; FileOutputStream truncates any file already at
        // that path.
        outputFile = new File(getOutputFilePath());
        try {
            outputStream = new FileOutputStream(outputFile);
            channel = outputStream.getChannel();

            // Written in file order. From their toBytes methods these pieces are 24, 64, 12, 72,
            // 48 and 1816 bytes long.
            RiffHeader riffHeader = new RiffHeader();
            outputStream.write(riffHeader.toBytes());

            MainHeader mainHeader = new MainHeader();
            outputStream.write(mainHeader.toBytes());

            StreamList streamList = new StreamList();
            outputStream.write(streamList.toBytes());

            StreamHeader streamHeader = new StreamHeader();
            outputStream.write(streamHeader.toBytes());

            StreamFormat streamFormat = new StreamFormat();
            outputStream.write(streamFormat.toBytes());

            JunkChunk junkChunk = new JunkChunk();
            outputStream.write(junkChunk.toBytes());

            // Read before MoviList goes out, so with the sizes above it is 2036, and the 12-byte
            // movi header puts the first frame chunk at 2048.
            moviStart = channel.position();

            MoviList moviList = new MoviList();
            outputStream.write(moviList.toBytes());

            // A fresh index per open, so entries from an earlier file are dropped.
            index = new IndexChunk();

            return true;

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached only when one of the steps above threw.
        return false;
    }

    @Override
    public int getFrameRate() {
        // The header constructors call this during open, so it uses the width and height current
        // at that moment.
        return JpegVideoEncoder.computeFps(getWidth(), getHeight());
    }

    /**
     * Needs a successful open, since it uses channel, outputStream and index; only IOException is
     * caught here.
     */
    @Override
    public void addFrame(@NotNull ImageFrame frame) {
        // The same four tag bytes as IndexEntry.tag, opening every frame chunk.
        byte[] FOURCC_00db = {0x30, 0x30, 0x64, 0x62};
        int size = frame.getData().length;
        try {

            // Offset where this chunk's tag will land; it is stored in the index entry.
            int pos = (int) channel.position();

            // Example: pos 2048 and 5001 data bytes give 7049 % 4 = 1, so size becomes 5002 and
            // one zero byte follows the data. With 5000 bytes, mod is 0 and nothing is added.
            int mod = (size + pos) % 4;
            if (mod > 0) {
                size += mod; // Pad by the remainder of the end offset modulo 4.
            }

            // Added before the writes and with the padded size, so the index length matches the
            // size field written below.
            index.addEntry(pos, size);

            outputStream.write(FOURCC_00db);
            // The size field counts the data plus any pad bytes, but not the 8-byte tag and size
            // header.
            outputStream.write(intToBytes(swapInt(size)));
            outputStream.write(frame.getData());
            if (mod > 0) {
                for (int ii = 0; ii < mod; ii++) {
                    outputStream.write(0);
                }
            }
            // Counted only when every write above succeeded.
            frameCount++;

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finishes the file. It appends idx1 and closes the stream, then reopens the file to patch the
     * RIFF size at offset 4 and the movi LIST size at moviStart + 4. It needs a successful open
     * first; otherwise the exception is caught and false returned.
     */
    @Override
    public boolean finish() {
        try {

            // Entries are 16 bytes each, so idx1 takes 8 + 16 × frames bytes; for one frame, 24.
            byte[] indexBytes = index.toBytes();
            outputStream.write(indexBytes);
            // Closed before length() is read, so every byte is in the file and the reopen below
            // sees all of it.
            outputStream.close();

            // Example: one 5000-byte frame gives 2048 + 5008 + 24 = 7080 bytes. The RIFF size is
            // then 7072, and the movi size is 7080 − 8 − 2036 − 24 = 5012, the 4-byte movi type
            // plus the 5008-byte chunk.
            long fileSize = outputFile.length();

            // Mode "rw" opens the existing file without truncating it, so only the four seeks
            // below change bytes.
            RandomAccessFile raf = new RandomAccessFile(outputFile, "rw");
            // The RIFF size excludes only the 8-byte RIFF tag and size field.
            raf.seek(4);
            raf.write(intToBytes(swapInt(((int) fileSize - 8))));
            raf.seek(moviStart + 4);
            // Subtracting 8 + moviStart removes everything up to and including the movi size
            // field. Subtracting the index length removes idx1, which follows the movi list.
            raf.write(intToBytes(swapInt(((int) (fileSize - 8 - moviStart - indexBytes.length)))));
            // avih total frames (offset 48) and strh length (offset 140) were written before any
            // frame was counted.
            raf.seek(48);
            raf.write(intToBytes(swapInt(frameCount)));
            raf.seek(140);
            raf.write(intToBytes(swapInt(frameCount)));
            raf.close();

            return true;

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Writes n most significant byte first. Callers pass swapInt(n), so the file gets the least
     * significant byte first: 16 becomes 0x10000000 and is written 10 00 00 00.
     */
    private static byte[] intToBytes(int n) {
        byte[] b = new byte[4];
        b[0] = (byte) (n >>> 24);
        b[1] = (byte) (n >>> 16 & 0xff);
        b[2] = (byte) (n >>> 8 & 0xff);
        b[3] = (byte) (n & 0xff);
        return b;
    }

    /**
     * Two-byte counterpart of intToBytes, most significant byte first.
     */
    private static byte[] shortToBytes(short n) {
        byte[] b = new byte[2];
        b[0] = (byte) (n >>> 8);
        b[1] = (byte) (n & 0xff);
        return b;
    }

    /**
     * Paired with shortToBytes for little-endian shorts: 24 (0x0018) becomes 0x1800 and is written
     * 18 00.
     */
    private static short swapShort(short value) {
        return (short) (value << 8 | value >>> 8);
    }

    /**
     * Reverses the four bytes, e.g. 0x11223344 becomes 0x44332211; the masks keep sign extension
     * from >> out of the result.
     */
    private static int swapInt(int value) {
        return ((value << 8) & 0x00FF0000) | ((value >> 8) & 0x0000FF00) | (value << 24) | (value >>> 24);
    }

    @Override
    public String getName() {
        return "Motion JPEG";
    }

    /**
     * One 16-byte idx1 record: tag, the int field named size (16 here), the chunk offset and the
     * padded chunk length.
     */
    class IndexEntry {

        public byte[] tag = {0x30, 0x30, 0x64, 0x62}; // 00db
        public int size = 16;
        public int offset = 0;
        public int length = 0;

        public IndexEntry(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }

        public byte[] toBytes() throws Exception {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(tag);
            baos.write(intToBytes(swapInt(size)));
            baos.write(intToBytes(swapInt(offset)));
            baos.write(intToBytes(swapInt(length)));
            baos.close();
            return baos.toByteArray();
        }

    }

    /**
     * toBytes derives size from the entry count each time; for example, 3 entries give 48 and a
     * 56-byte chunk.
     */
    class IndexChunk {

        public byte[] tag = {0x69, 0x64, 0x78, 0x31}; // idx1
        public int size = 0;
        public List<IndexEntry> entries = new ArrayList<IndexEntry>();

        public IndexChunk() {
        }

        public void addEntry(IndexEntry entry) {
            entries.add(entry);
        }

        public void addEntry(int offset, int length) {
            entries.add(new IndexEntry(offset, length));
        }

        public byte[] toBytes() throws Exception {
            size = entries.size() * 16;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(tag);
            baos.write(intToBytes(swapInt(size)));
            for (int ii = 0; ii < entries.size(); ii++) {
                baos.write(entries.get(ii).toBytes());
            }
            baos.close();
            return baos.toByteArray();
        }

    }

    /**
     * The RIFF header plus the start of the hdrl LIST, 24 bytes. size stays 0 here and finish
     * patches it.
     */
    class RiffHeader {

        public byte[] riffTag = {0x52, 0x49, 0x46, 0x46}; // "RIFF"
        public int size = 0;
        public byte[] formType = {0x41, 0x56, 0x49, 0x20}; // "AVI "
        public byte[] listTag = {0x4c, 0x49, 0x53, 0x54}; // "LIST"
        /**
         * 200 is the 4-byte hdrl type plus the 64-byte avih chunk and the 132-byte strl LIST that
         * open writes after this header.
         */
        public int headerListSize = 200;
        public byte[] listType = {0x68, 0x64, 0x72, 0x6c}; // "hdrl"

        public RiffHeader() {
        }

        public byte[] toBytes() throws Exception {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(riffTag);
            baos.write(intToBytes(swapInt(size)));
            baos.write(formType);
            baos.write(listTag);
            baos.write(intToBytes(swapInt(headerListSize)));
            baos.write(listType);
            baos.close();
            return baos.toByteArray();
        }

    }

    /**
     * The avih chunk: an 8-byte tag and size, then 56 bytes of fields, 64 bytes in all.
     */
    class MainHeader {

        public byte[] tag = {0x61, 0x76, 0x69, 0x68}; // avih
        public int size = 56;
        public int microSecPerFrame = 0; // frame display rate (or 0)
        public int maxBytesPerSec = 10000000; // max. transfer rate
        public int paddingGranularity = 0; // pad to multiples of this size
        public int flags = 65552;
        public int totalFrames = 0; // how many frames of data in total in file
        public int initialFrames = 0;
        public int streams = 1;
        public int suggestedBufferSize = 0;
        public int width = 0;
        public int height = 0;
        public int[] reserved = new int[4];

        public MainHeader() {

            // If getFrameRate() returns 25, microSecPerFrame is 40000. A return of 0 gives
            // Infinity, which the int cast clamps to Integer.MAX_VALUE.
            double mspf = getFrameRate();
            mspf = 1D / mspf * 1000000D;
            microSecPerFrame = (int) mspf;

            width = getWidth();
            height = getHeight();

            // frameCount is read when open builds this, right after open resets it to 0.
            totalFrames = frameCount;
        }

        public byte[] toBytes() throws Exception {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(tag);
            baos.write(intToBytes(swapInt(size)));
            baos.write(intToBytes(swapInt(microSecPerFrame)));
            baos.write(intToBytes(swapInt(maxBytesPerSec)));
            baos.write(intToBytes(swapInt(paddingGranularity)));
            baos.write(intToBytes(swapInt(flags)));
            baos.write(intToBytes(swapInt(totalFrames)));
            baos.write(intToBytes(swapInt(initialFrames)));
            baos.write(intToBytes(swapInt(streams)));
            baos.write(intToBytes(swapInt(suggestedBufferSize)));
            baos.write(intToBytes(swapInt(width)));
            baos.write(intToBytes(swapInt(height)));
            baos.write(intToBytes(swapInt(reserved[0])));
            baos.write(intToBytes(swapInt(reserved[1])));
            baos.write(intToBytes(swapInt(reserved[2])));
            baos.write(intToBytes(swapInt(reserved[3])));
            baos.close();
            return baos.toByteArray();
        }
    }

    class StreamList {

        public byte[] listTag = {0x4c, 0x49, 0x53, 0x54}; // LIST
        /**
         * 124 is the 4-byte strl type plus the 72-byte strh chunk and the 48-byte strf chunk.
         */
        public int size = 124;
        public byte[] type = {0x73, 0x74, 0x72, 0x6c}; // strl

        public StreamList() {
        }

        public byte[] toBytes() throws Exception {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(listTag);
            baos.write(intToBytes(swapInt(size)));
            baos.write(type);
            baos.close();
            return baos.toByteArray();
        }
    }

    class StreamHeader {

        public byte[] tag = {0x73, 0x74, 0x72, 0x68}; // strh
        /**
         * Fields after tag and size: three 4-byte fields, two shorts and twelve ints, 12 + 4 + 48
         * = 64.
         */
        public int size = 64;
        public byte[] streamType = {0x76, 0x69, 0x64, 0x73}; // vids
        public byte[] handler = {0x4D, 0x4A, 0x50, 0x47}; // MJPG
        public int flags = 0;
        public short priority = 0;
        public short language = 0;
        public int initialFrames = 0;
        public int rate = 0;
        public int scale = 1000000;
        public int start = 0;
        public int length = 0;
        public int suggestedBufferSize = 0;
        public int quality = -1;
        public int sampleSize = 0;
        public int left = 0;
        public int top = 0;
        public int right = 0;
        public int bottom = 0;

        public StreamHeader() {
            double fps = getFrameRate();
            // rate / scale is frames per second: if getFrameRate() returns 25, rate is 25000000
            // against scale 1000000.
            rate = (int) (fps * 1000000D);
            length = frameCount;
        }

        public byte[] toBytes() throws Exception {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(tag);
            baos.write(intToBytes(swapInt(size)));
            baos.write(streamType);
            baos.write(handler);
            baos.write(intToBytes(swapInt(flags)));
            baos.write(shortToBytes(swapShort(priority)));
            baos.write(shortToBytes(swapShort(language)));
            baos.write(intToBytes(swapInt(initialFrames)));
            baos.write(intToBytes(swapInt(rate)));
            baos.write(intToBytes(swapInt(scale)));
            baos.write(intToBytes(swapInt(start)));
            baos.write(intToBytes(swapInt(length)));
            baos.write(intToBytes(swapInt(suggestedBufferSize)));
            baos.write(intToBytes(swapInt(quality)));
            baos.write(intToBytes(swapInt(sampleSize)));
            baos.write(intToBytes(swapInt(left)));
            baos.write(intToBytes(swapInt(top)));
            baos.write(intToBytes(swapInt(right)));
            baos.write(intToBytes(swapInt(bottom)));
            baos.close();
            return baos.toByteArray();
        }
    }

    class StreamFormat {

        public byte[] tag = {0x73, 0x74, 0x72, 0x66}; // strf
        /**
         * Both are 40 because the strf body is exactly the 40 bytes starting at headerSize.
         */
        public int chunkSize = 40;
        public int headerSize = 40;
        public int width = 0;
        public int height = 0;
        public short planes = 1;
        public short bitCount = 24;
        public byte[] compression = {0x4D, 0x4A, 0x50, 0x47}; // MJPG
        public int imageSize = 0;
        public int xPelsPerMeter = 0;
        public int yPelsPerMeter = 0;
        public int colorsUsed = 0;
        public int colorsImportant = 0;

        public StreamFormat() {
            width = getWidth();
            height = getHeight();

            // Width times height, e.g. 640 × 480 gives 307200.
            imageSize = getWidth() * getHeight();
        }

        public byte[] toBytes() throws Exception {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(tag);
            baos.write(intToBytes(swapInt(chunkSize)));
            baos.write(intToBytes(swapInt(headerSize)));
            baos.write(intToBytes(swapInt(width)));
            baos.write(intToBytes(swapInt(height)));
            baos.write(shortToBytes(swapShort(planes)));
            baos.write(shortToBytes(swapShort(bitCount)));
            baos.write(compression);
            baos.write(intToBytes(swapInt(imageSize)));
            baos.write(intToBytes(swapInt(xPelsPerMeter)));
            baos.write(intToBytes(swapInt(yPelsPerMeter)));
            baos.write(intToBytes(swapInt(colorsUsed)));
            baos.write(intToBytes(swapInt(colorsImportant)));
            baos.close();
            return baos.toByteArray();
        }

    }

    class JunkChunk {

        public byte[] tag = {0x4a, 0x55, 0x4e, 0x4b}; // JUNK
        /**
         * Changing 1808 shifts moviStart and every frame offset by the same amount; finish
         * measures moviStart, so its patches follow.
         */
        public int size = 1808;
        public byte[] data = new byte[size];

        public JunkChunk() {
            Arrays.fill(data, (byte) 0);
        }

        public byte[] toBytes() throws Exception {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(tag);
            baos.write(intToBytes(swapInt(size)));
            baos.write(data);
            baos.close();
            return baos.toByteArray();
        }
    }

    /**
     * size is written as 0 and patched by finish.
     */
    class MoviList {

        public byte[] listTag = {0x4C, 0x49, 0x53, 0x54}; // LIST
        public int size = 0;
        public byte[] type = {0x6D, 0x6F, 0x76, 0x69}; // movi

        public MoviList() {
        }

        public byte[] toBytes() throws Exception {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(listTag);
            baos.write(intToBytes(swapInt(size)));
            baos.write(type);
            baos.close();
            return baos.toByteArray();
        }
    }
}
