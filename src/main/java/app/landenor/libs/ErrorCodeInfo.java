package app.landenor.libs;

/**
 * One error code, or the article of one error code (ApiClient.loadProducts / loadNewsArticle).
 */
public class ErrorCodeInfo {
    public String codeId;
    public String titleEn;
    public String titleTh;
    public String detailEn;
    public String detailTh;
    public String urlVideo;
}
