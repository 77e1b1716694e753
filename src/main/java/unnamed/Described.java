package unnamed;

public interface Described extends Labeled {
}
