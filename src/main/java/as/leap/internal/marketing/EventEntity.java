/*
 * Holds one event-to-campaign pair; LASMarketing builds it from the event-history file and saves
 * it back there.
 */
package as.leap.internal.marketing;

/**
 * Which campaign an event was answered with, so that the same event shows it again.
 */
public class EventEntity {

    private String eventId;
    private String campaignId;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }
}
