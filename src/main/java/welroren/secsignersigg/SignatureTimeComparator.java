package welroren.secsignersigg;

import java.util.Comparator;

/**
 * Orders signatures by signing time, oldest first; one without a time comes first.
 */
class SignatureTimeComparator implements Comparator<AnnotationRef> {
    @Override
    public int compare(final AnnotationRef a, final AnnotationRef b) {
        final long ta = (a.getSigningTime() == null) ? Long.MIN_VALUE : a.getSigningTime().getTime();
        final long tb = (b.getSigningTime() == null) ? Long.MIN_VALUE : b.getSigningTime().getTime();
        return Long.compare(ta, tb);
    }
}
