package unnamed;

public interface DataCallback {

   public abstract byte[] renderPixels(int width, int height, Object source, int[]
         palette);

   public abstract byte readValue(String id, String key, String format, int index, int
         length, byte[] data, Object context);

   public abstract void writeValue(String id, String tag, byte sub);

   public abstract void onAdded(FileEntry entry);

   public abstract void onRemoved(FileEntry entry);
}
