/*
 * Declares callbacks for chunked transfers: fetching a chunk at an offset, sending a chunk with
 * upload details, reporting a finished transfer's status and receiving picked file entries.
 */
package unnamed;

public interface DataCallback {

   public abstract byte[] nextChunk(int offset, int length, Object lock, int[]
         total);

   public abstract byte sendChunk(String key, String uploadId, String name, int size, int
         offset, byte[] data, Object lock);

   public abstract void onTransferDone(String url, String name, byte status);

   public abstract void onFilePicked(FileEntry entry);

   public abstract void onUploadFilePicked(FileEntry entry);
}
