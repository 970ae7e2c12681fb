/*
 * A Realm model for radio timeline entries, holding an id, a read flag, the raw JSON text and the
 * created and updated dates. Unlike the disaster and notification timelines, it declares only
 * field accessors, with no methods for loading, keying or querying entries.
 */
package jp.minodex.kihoku.model.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;

public class RadioTimeline extends RealmObject {

    /**
     * Required primary key. This class declares no getter or setter for it.
     */
    @PrimaryKey @Required
    private String primaryKey;
    private Integer identifier;
    /**
     * A boxed Boolean, so the read flag can be null as well as true or false.
     */
    private Boolean read;
    private String json;
    private Date createdAt;
    private Date updatedAt;

    public Integer getIdentifier() {
        return identifier;
    }

    public void setIdentifier(Integer identifier) {
        this.identifier = identifier;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
