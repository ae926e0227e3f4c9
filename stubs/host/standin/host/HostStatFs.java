// Stand-in for android.os.StatFs on a device (a Robolectric shadow): the sizes of the real file
// system under the path, where Robolectric reports an empty disk unless a test registered stats.
package standin.host;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * StatFs of a path for which no test called {@code ShadowStatFs.registerStats} (or registered zero
 * blocks): total, free and available space of the host's file system holding it, in 4 KiB blocks.
 * Registered stats are kept as Robolectric gives them.
 */
@Implements(StatFs.class)
public class HostStatFs extends ShadowStatFs {
    private static final int BLOCK = 4096;
    /** The path whose file system is read, or null while registered stats apply. */
    private File path;

    @Implementation
    @Override
    protected void restat(String path) {
        super.restat(path);
        // Registered stats that total zero blocks count as none here, so a test cannot register an
        // empty file system.
        this.path = super.getBlockCountLong() == 0 ? new File(path) : null;
    }

    @Implementation
    @Override
    protected int getBlockSize() {
        return path != null ? BLOCK : super.getBlockSize();
    }

    @Implementation
    @Override
    protected long getBlockSizeLong() {
        return path != null ? BLOCK : super.getBlockSizeLong();
    }

    @Implementation
    @Override
    protected int getBlockCount() {
        return path != null ? (int) Math.min(Integer.MAX_VALUE, getBlockCountLong()) : super.getBlockCount();
    }

    @Implementation
    @Override
    protected long getBlockCountLong() {
        // The real file system's block size is not used: space is counted in whole 4 KiB blocks,
        // so the byte totals can be up to 4095 bytes below the host's figures.
        return path != null ? path.getTotalSpace() / BLOCK : super.getBlockCountLong();
    }

    @Implementation
    @Override
    protected int getFreeBlocks() {
        return path != null ? (int) Math.min(Integer.MAX_VALUE, getFreeBlocksLong()) : super.getFreeBlocks();
    }

    @Implementation
    @Override
    protected long getFreeBlocksLong() {
        return path != null ? path.getFreeSpace() / BLOCK : super.getFreeBlocksLong();
    }

    @Implementation
    @Override
    protected int getAvailableBlocks() {
        return path != null ? (int) Math.min(Integer.MAX_VALUE, getAvailableBlocksLong()) : super.getAvailableBlocks();
    }

    @Implementation
    @Override
    protected long getAvailableBlocksLong() {
        return path != null ? path.getUsableSpace() / BLOCK : super.getAvailableBlocksLong();
    }

    @Implementation
    @Override
    protected long getFreeBytes() {
        return path != null ? getFreeBlocksLong() * BLOCK : super.getFreeBytes();
    }

    @Implementation
    @Override
    protected long getAvailableBytes() {
        return path != null ? getAvailableBlocksLong() * BLOCK : super.getAvailableBytes();
    }

    @Implementation
    @Override
    protected long getTotalBytes() {
        return path != null ? getBlockCountLong() * BLOCK : super.getTotalBytes();
    }
}
