package welroren.secsignersigg;

/**
 * The box of an annotation on a page: two corner points in PDF user space and the page index.
 */
class AnnotationBox {
    private final PdfPage page;
    private final float x1;
    private final float y1;
    private final float x2;
    private final float y2;
    private final int pageIndex;

    AnnotationBox(final PdfPage page, final double x1, final double y1, final double x2, final double y2, final int pageIndex) {
        this.page = page;
        this.x1 = (float) x1;
        this.y1 = (float) y1;
        this.x2 = (float) x2;
        this.y2 = (float) y2;
        this.pageIndex = pageIndex;
    }

    PdfPage getPage() {
        return page;
    }

    float getX1() {
        return x1;
    }

    float getY1() {
        return y1;
    }

    float getX2() {
        return x2;
    }

    float getY2() {
        return y2;
    }

    int getPageIndex() {
        return pageIndex;
    }
}
