package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.client.AsyncImages;
import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.draw.PictureBytes;

import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Mod icons for minuit's own surfaces, loaded in the background and shrunk to
 * {@link #SIZE}.
 */
public final class ModIcons
{
    /** Pixels, square: the size icons are kept at. */
    static final int SIZE = 32;

    /** How to read each mod's icon, by mod id. */
    private static final Map<String, Callable<byte[]>> READERS = new ConcurrentHashMap<>();

    /**
     * One image per mod id, kept until the next reload.
     */
    private static final Map<String, AsyncImage> LOADED = new ConcurrentHashMap<>();

    /** Images a reload dropped while still loading, released again once their load settles. */
    private static final Set<AsyncImage> STALE = ConcurrentHashMap.newKeySet();

    /** Moves on every reload, so a load started before it does not fill its image. */
    private static volatile int generation;

    private ModIcons()
    {
    }

    /** Records how to read a mod's icon; a <code>null</code> reader is ignored. */
    public static void reader(String modId, Callable<byte[]> png)
    {
        if(png != null)
            READERS.put(modId, png);
    }

    /**
     * A reader for one file in an archive: a directory, a jar on the default file
     * system, or an archive on another file system, which is opened for the read
     * and closed again. The reader answers <code>null</code> when the file is
     * missing.
     *
     * @param file the archive to read: a jar, or a directory
     * @param entry the file's path inside, with or without a leading <code>/</code>
     * @return <code>null</code> when either argument is missing
     */
    public static Callable<byte[]> inArchive(Path file, String entry)
    {
        if(file == null || entry == null || entry.isBlank())
            return null;
        // The entry is always resolved relative to the archive's root.
        String inside = entry.startsWith("/") ? entry.substring(1) : entry;
        return () ->
        {
            if(Files.isDirectory(file))
            {
                Path at = file.resolve(inside);
                return Files.isRegularFile(at) ? Files.readAllBytes(at) : null;
            }
            // An archive on a file system other than the default one cannot go through ZipFile, so
            // it is mounted just for this read.
            if(file.getFileSystem() != FileSystems.getDefault())
                try(FileSystem fs = FileSystems.newFileSystem(file, (ClassLoader) null))
                {
                    Path at = fs.getPath(inside);
                    return Files.isRegularFile(at) ? Files.readAllBytes(at) : null;
                }
            try(ZipFile zip = new ZipFile(file.toFile()))
            {
                ZipEntry e = zip.getEntry(inside);
                if(e == null) return null;
                try(InputStream in = zip.getInputStream(e))
                {
                    return in.readAllBytes();
                }
            }
        };
    }

    /**
     * The icon image for a mod; it starts pending and fails when the mod has no
     * usable icon.
     */
    public static AsyncImage of(String modId)
    {
        if(!STALE.isEmpty())
            sweep();
        // computeIfAbsent starts at most one load per mod id until a reload.
        return LOADED.computeIfAbsent(modId, ModIcons::load);
    }

    private static AsyncImage load(String modId)
    {
        var image = AsyncImage.pending();
        Callable<byte[]> reader = READERS.get(modId);
        // The generation is captured at start so a reload during the load can be detected.
        int asked = generation;

        CompletableFuture.runAsync(() ->
        {
            byte[] png;
            try
            {
                png = reader == null ? null : reader.call();
            }
            catch(Exception e)
            {
                png = null;
            }

            byte[] small;
            try
            {
                // Without a recorded reader, or when it found nothing, the client's lookup is asked.
                if(png == null)
                    png = dev.jalvatia.minuit.client.ModIcons.png(modId);

                small = png == null ? null : PictureBytes.shrink(png, SIZE, SIZE);
            }
            catch(Throwable e)
            {
                // Decoding may throw errors as well as exceptions.
                small = null;
            }
            // A load that passed this check just before a reload may still fill an image that
            // reloaded has dropped. STALE releases it again.
            if(small == null || asked != generation)
                // No usable icon, or one from before a reload.
                image.failed();
            else
                // A fresh name per generation, so an old icon is never reused.
                AsyncImages.fill(image, "minuit:modicon/" + modId + "/" + asked, small);
        });
        return image;
    }

    private static void sweep()
    {
        for(var image : STALE)
            if(image.state() != AsyncImage.State.PENDING)
            {
                AsyncImages.release(image);
                STALE.remove(image);
            }
    }

    /**
     * Drops every loaded icon; the ones still loading are released again once
     * they settle.
     */
    static void reloaded()
    {
        // The generation moves before the images are dropped, so loads still in flight see the
        // change.
        generation++;
        for(var image : LOADED.values())
        {
            if(image.state() == AsyncImage.State.PENDING)
                STALE.add(image);
            AsyncImages.release(image);
        }
        // Ids asked for after this start fresh loads under the new generation.
        LOADED.clear();
    }
}
