package ralleren.ivohelper.mask;

/**
 * A classifier that tells whether a face wears a mask.
 */
public interface MaskClassifier {
}
