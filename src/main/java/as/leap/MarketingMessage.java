/*
 * Plain holder that the marketing handler fills and MarketingDialogFragment reads.
 */
package as.leap;

import as.leap.internal.marketing.Campaign;

/**
 * A campaign's creative to show: where its zip is, the html unzipped from it, and its size and
 * position (an android.view.Gravity value).
 */
public class MarketingMessage {

    /**
     * The campaign this message was built from; campaignId is kept alongside it.
     */
    private Campaign fromCampaign;
    private String campaignId;
    /**
     * Passed to Window.setGravity by the dialog.
     */
    private int location;
    private String url;
    /**
     * Together with height, passed unchanged to Window.setLayout, so the values are pixels or a
     * LayoutParams constant such as MATCH_PARENT.
     */
    private int width;
    private int height;
    private String htmlPath;

    public Campaign getFromCampaign() {
        return fromCampaign;
    }

    public void setFromCampaign(Campaign fromCampaign) {
        this.fromCampaign = fromCampaign;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getHtmlPath() {
        return htmlPath;
    }

    public void setHtmlPath(String htmlPath) {
        this.htmlPath = htmlPath;
    }
}
