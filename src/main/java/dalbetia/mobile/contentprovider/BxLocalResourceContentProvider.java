/*
 * Serves bundled and persisted resources to other apps as file descriptors, with the resource
 * picked by the URI. openFile tries the whole URI string as the resource key, then its path, then
 * the base provider. FindParcelFileDescriptor asks the persistence service about that key. A
 * resource persisted on disk is opened directly in the requested mode. A resource that is bundled
 * but not yet persisted is streamed through a pipe, filled by a background copy. All other
 * provider operations throw.
 */
package dalbetia.mobile.contentprovider;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import dalbetia.mobile.service.BxPersistenceService;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.util.BxLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <b>BxLocalResourceContentProvider</b>
 */
public class BxLocalResourceContentProvider extends ContentProvider
{
    private static final String LOG_TAG = "BxLocalResourceContentProvider";

    /**
     * Runnable for the executor that copies a bundled input stream into the write end of a pipe,
     * then closes both streams.
     */
    private static class BxPipeAssetFileWriter implements Runnable
    {
        private final InputStream inputStream;

        private OutputStream outputStream;

        public BxPipeAssetFileWriter(final InputStream inputStream,
                                     final OutputStream outputStream)
        {
            if (inputStream == null) {
                throw new IllegalArgumentException("'inputStream' cannot be NULL.");
            }
            if (outputStream == null) {
                throw new IllegalArgumentException("'outputStream' cannot be NULL.");
            }
            this.inputStream = inputStream;
            this.outputStream = outputStream;
        }

        @Override
        public void run()
        {
            // The finally block closes the output, which signals end of stream to the reader, and
            // the bundled input. Close errors are ignored because the copy has already finished or
            // failed.
            try {
                BxFilePipeWriter filePipeWriter = new BxFilePipeWriter();
                filePipeWriter.WriteDataToPipe(this.inputStream,
                                               this.outputStream);
            }
            finally {
                if (this.outputStream != null) {
                    try {
                        this.outputStream.close();
                    }
                    catch (IOException e) {
                    }
                }
                if (this.inputStream != null) {
                    try {
                        this.inputStream.close();
                    }
                    catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Copies an input stream to an output stream in fixed chunks. It closes the output side when
     * done and leaves closing the input to the caller.
     */
    private static class BxFilePipeWriter
    {
        private static final int BUFFER_SIZE = 8192;

        /**
         * The method reads the data from the provided file source and writes it
         * to the output stream.
         * 
         * @param inputStream
         *            the source input stream
         * @param outputStream
         *            the destination output stream
         */
        public void WriteDataToPipe(final InputStream inputStream,
                                    final OutputStream outputStream) {
            // Each read takes at most 8192 bytes into this array. Both wrappers buffer 3 * 8192 =
            // 24576 bytes, so the pipe is written in larger blocks than single chunks.
            byte[] buffer = new byte[BUFFER_SIZE];
            int totalReadBytes = 0;
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream,
                                                                                 3 * BUFFER_SIZE);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream,
                                                                              3 * BUFFER_SIZE);
            try {
                while (true) {
                    // read returns -1 only at end of stream. A 0-byte read writes nothing and the
                    // loop goes on.
                    totalReadBytes = bufferedInputStream.read(buffer);
                    if (totalReadBytes >= 0) {
                        bufferedOutputStream.write(buffer,
                                                   0,
                                                   totalReadBytes);
                    }
                    else {
                        // Flushes buffered bytes before leaving, so the tail of the data reaches
                        // the pipe before close.
                        bufferedOutputStream.flush();
                        break;
                    }
                }
            }
            catch (IOException e) {
                // A read or write failure is only logged. The finally block still closes the
                // output, so the reader sees a truncated stream ending normally.
                if (BxLogger.IsWarn()) {
                    BxLogger.warn(LOG_TAG,
                                  "[BxFilePipeWriter] Error while writing data to pipe.");
                }
            }
            finally {
                if (bufferedOutputStream != null) {
                    try {
                        // Closing the BufferedOutputStream also closes the stream it wraps, which
                        // releases the pipe's write end.
                        bufferedOutputStream.close();
                    }
                    catch (IOException e) {
                        if (BxLogger.IsWarn()) {
                            BxLogger.warn(LOG_TAG,
                                          "[BxFilePipeWriter] Error while closing source pipe output stream.");
                        }
                    }
                }
            }
        }
    };

    /**
     * The three mode strings accepted by GetParcelFileMode. Any other mode cannot open a persisted
     * file.
     */
    private static final String ACCESS_MODE_READ = "r";

    private static final String ACCESS_MODE_READ_WRITE = "rw";

    private static final String ACCESS_MODE_READ_TRUNC = "rwt";

    private BxPersistenceService persistenceService;

    private ExecutorService threadExecutor;

    @Override
    public boolean onCreate()
    {
        this.persistenceService = BxServiceFactory.GetPersistenceService();
        // At most five pre-Honeycomb pipe copies run at once; further requests queue until a
        // thread is free.
        this.threadExecutor = Executors.newFixedThreadPool(5);
        // Returning false reports a failed start when no persistence service is available.
        return this.persistenceService != null && this.threadExecutor != null;
    }

    private ParcelFileDescriptor CreatePipedFileDescriptor(final Uri uri,
                                                           final String url) throws FileNotFoundException
    {
        // Opens the bundled copy of the resource. The stream is handed to one of the two pipe
        // builders, which own closing it.
        InputStream inputStream = this.persistenceService.BundledResourceInputStream(url);

        // Build.VERSION.SDK is the API level as a string. Honeycomb and later use the framework's
        // openPipeHelper; earlier levels build the pipe by hand.
        return Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB ? HoneycombCreateFileDescriptorByPipes(uri,
                                                                                                inputStream)
                        : PreHoneycombCreateFileDescriptorByPipes(inputStream);
    }

    private ParcelFileDescriptor PreHoneycombCreateFileDescriptorByPipes(final InputStream inputStream)
    {
        ParcelFileDescriptor assetFileDescriptor = null;
        try {
            // createPipe returns two descriptors: index 0 is the read end, index 1 the write end.
            ParcelFileDescriptor[] pipedParcelFileDescriptors = ParcelFileDescriptor.createPipe();

            // Retrieve the PFDs from their resulting array
            ParcelFileDescriptor readPipedParcelFiledDescriptor = pipedParcelFileDescriptors[0];
            ParcelFileDescriptor writePipedParcelFiledDescriptor = pipedParcelFileDescriptors[1];

            // The read end goes back to the caller. The write end is wrapped in an
            // AutoCloseOutputStream, so closing the stream also closes its descriptor.
            assetFileDescriptor = readPipedParcelFiledDescriptor;
            if (assetFileDescriptor != null) {
                BxPipeAssetFileWriter pipeWriter = new BxPipeAssetFileWriter(inputStream,
                                                                             new ParcelFileDescriptor.AutoCloseOutputStream(writePipedParcelFiledDescriptor));
                // The copy runs asynchronously, so this method returns before any data is written.
                // If createPipe fails, null is returned and the lookup moves on.
                this.threadExecutor.execute(pipeWriter);
            }
        }
        catch (IOException e) {
            if (BxLogger.IsWarn()) {
                BxLogger.warn(LOG_TAG,
                              "Error while creating piped parcel file descriptors.",
                              e);
            }
        }
        return assetFileDescriptor;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private ParcelFileDescriptor HoneycombCreateFileDescriptorByPipes(final Uri uri,
                                                                      final InputStream inputStream) throws FileNotFoundException
    {
        // openPipeHelper creates the pipe, runs the writer below on a background thread and
        // returns the read end. The mime type and options are null because the writer ignores
        // them.
        return openPipeHelper(uri,
                              null,
                              null,
                              inputStream,
                              new PipeDataWriter<InputStream>() {
                                  @Override
                                  public void writeDataToPipe(final ParcelFileDescriptor output,
                                                              final Uri uri,
                                                              final String mimeType,
                                                              final Bundle opts,
                                                              final InputStream args) {
                                      BxFilePipeWriter filePipeWriter = new BxFilePipeWriter();
                                      // The AutoCloseOutputStream closes the write end when
                                      // WriteDataToPipe closes its wrapper, which ends the
                                      // reader's stream. The bundled input is closed here.
                                      try {
                                          filePipeWriter.WriteDataToPipe(args,
                                                                         new ParcelFileDescriptor.AutoCloseOutputStream(output));
                                      }
                                      finally {
                                          try {
                                              args.close();
                                          }
                                          catch (IOException e) {
                                          }
                                      }
                                  }
                              });
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri,
                                         final String mode) throws FileNotFoundException
    {
        // If the url parameter contains an absolute path then the uri path will the same.
        // In case the url parameter is a relative one then the uri path will contain the url address 
        // as it is {scheme}://{authority}/{path}, where {path} in this case is {url}.
        String url = uri.toString();
        ParcelFileDescriptor fileDescriptor = FindParcelFileDescriptor(uri,
                                                                       url,
                                                                       mode);
        if (fileDescriptor == null) {
            // A URI with no path gives an empty key, and FindParcelFileDescriptor rejects that
            // with IllegalArgumentException.
            url = uri.getPath();
            fileDescriptor = FindParcelFileDescriptor(uri,
                                                      url,
                                                      mode);
        }
        if (fileDescriptor == null) {
            // Last resort when neither key matched a resource; ContentProvider's default openFile
            // throws FileNotFoundException.
            fileDescriptor = super.openFile(uri,
                                            mode);
        }
        return fileDescriptor;
    }

    private ParcelFileDescriptor FindParcelFileDescriptor(final Uri uri,
                                                          final String url,
                                                          final String mode) throws FileNotFoundException
    {
        // Empty keys are rejected before any persistence lookup.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("'url' cannot be EMPTY.");
        }

        ParcelFileDescriptor fileDescriptor = null;

        // If the bundled resource has not persisted yet then first attempt to create a pipe stream to it.
        if (!this.persistenceService.IsResourcePersisted(url) && this.persistenceService.IsResourceBundled(url)) {
            fileDescriptor = CreatePipedFileDescriptor(uri,
                                                       url);
        }

        // If bundled or downloaded content was already persisted on the disk 
        // then attempt to open a parcel file descriptor to it.
        if (this.persistenceService.IsResourcePersisted(url)) {
            File localFile = this.persistenceService.PersistedFile(url);
            int fileMode = GetParcelFileMode(mode);
            // -1 marks an unknown mode. Any pipe made above is then kept, and no file is opened.
            if (fileMode != -1) {
                // A pipe made just before the file was persisted is closed, so its writer ends.
                if (fileDescriptor != null) {
                    try {
                        fileDescriptor.close();
                    }
                    catch (IOException e) {
                    }
                }
                // Throws FileNotFoundException if the persisted file cannot be opened in this
                // mode.
                fileDescriptor = ParcelFileDescriptor.open(localFile,
                                                           fileMode);
            }
            else {
                if (BxLogger.IsWarn()) {
                    BxLogger.warn(LOG_TAG,
                                  "Could not file ParcelFileDescriptor access log for mode: " + mode);
                }
            }
        }

        return fileDescriptor;
    }

    private int GetParcelFileMode(final String mode)
    {
        // Matching ignores case: "RW" maps to MODE_READ_WRITE, "rwt" adds MODE_TRUNCATE to
        // read-write, and "w" maps to -1.
        return ACCESS_MODE_READ.equalsIgnoreCase(mode) ? ParcelFileDescriptor.MODE_READ_ONLY
                        : ACCESS_MODE_READ_WRITE.equalsIgnoreCase(mode) ? ParcelFileDescriptor.MODE_READ_WRITE
                                        : ACCESS_MODE_READ_TRUNC.equalsIgnoreCase(mode) ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE : -1;
    }

    @Override
    public String getType(final Uri uri)
    {
        // Only openFile is supported. Type lookup, query, insert, delete and update all throw
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor query(final Uri uri,
                        final String[] projection,
                        final String selection,
                        final String[] selectionArgs,
                        final String sortOrder)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(final Uri uri,
                      final ContentValues values)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(final Uri uri,
                      final String selection,
                      final String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(final Uri uri,
                      final ContentValues values,
                      final String selection,
                      final String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

}
