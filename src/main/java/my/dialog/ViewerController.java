/*
 * Declares what a page viewer offers: moving between pages, page counts, labels, titles and paths,
 * rendering a page's frame at a given size and quality, and its ImageSource.
 */
package my.dialog;

public interface ViewerController {
    void seekTo(int index);
    int getPageCount();
    void goToPage(int page);
    String getPageLabel(int page);
    ImageSource.ImageFrame renderFrame(int pageIndex, int w, int h, int q);
    void setViewSize(int w, int h);
    String getPageTitle(int pageIndex);
    String[] getPageTitles();
    int getLoadedCount();
    String getPagePath(int pageIndex);
    ImageSource getContent();
    int getCurrentPosition();
}
