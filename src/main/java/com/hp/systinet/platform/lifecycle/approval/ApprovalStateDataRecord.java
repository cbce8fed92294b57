package com.hp.systinet.platform.lifecycle.approval;

import com.hp.systinet.platform.lifecycle.LifecycleBase;
import com.hp.systinet.security.role.Principal;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

/**
 * Approval data define approval record.
 *
 */
public abstract class ApprovalStateDataRecord extends LifecycleBase
        implements Cloneable {
    /**
     * A value of 0 or less makes isThereEnoughVotes return TRUE without any responses.
     */
    private Integer requiredVotes = 0;
    /**
     * Clones are not given the original id and stay at 0.
     */
    private Long id = 0l;
    private String name;
    /**
     * Timeout in days. It is added to the current date with Calendar.DAY_OF_YEAR.
     */
    Integer passiveTimeout;
    private Date passiveExpiresOn;

    @Override
    abstract public Object clone()
            throws CloneNotSupportedException;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getRequiredVotes() {
        return requiredVotes;
    }

    public void setRequiredVotes(Integer requiredVotes) {
        this.requiredVotes = requiredVotes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getPassiveExpiresOn() {
        return passiveExpiresOn;
    }

    public void setPassiveExpiresOn(Date passiveExpiresOn) {
        this.passiveExpiresOn = passiveExpiresOn;
    }

    /**
     * Converts passive timeout into expires on (now + passive timeout)
     */
    public void createPassiveExpiresOn() {
        // A null timeout leaves any existing expiry untouched. A timeout of 3 set at noon expires
        // at noon three days later, and a year boundary rolls over.
        if (passiveTimeout != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, passiveTimeout);
            setPassiveExpiresOn(calendar.getTime());
        }
    }

    public Integer getPassiveTimeout() {
        return passiveTimeout;
    }

    public void setPassiveTimeout(Integer passiveTimeout) {
        this.passiveTimeout = passiveTimeout;
    }

    /**
     * Checks if the voting is passive.
     * Voting is passive if passive timeout or passive expires on set.
     * @return true, if passive timeout or passive expires on property is set, otherwise false.
     */
    public boolean isPassive() {
        if (passiveTimeout == null && passiveExpiresOn == null) {
            return false;
        }
        return true;
    }

    /**
     * Decides whether the responses satisfy this voter record.
     */
    public abstract Boolean isThereEnoughVotes(Set<ApprovalResponse> responses);

    /**
     * Used by ApprovalStateData.setVoters to detect duplicate voters.
     */
    public abstract Principal getPrincipal();

    @Override
    public String toString() {
        return "voter: [" + getName() + ", " + getRequiredVotes() + " ]";
    }

}
