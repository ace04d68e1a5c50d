// Stand-in for the Tuya SDK's MemberBean (a member of a home; not served by any registry); only
// the members the in-repo com.tuya files call.
package com.tuya.smart.home.sdk.bean;

public class MemberBean {
    private long homeId;
    private long memberId;
    private String nickName;
    private String account;
    private int memberStatus;
    private int role;

    public void setHomeId(long homeId) {
        this.homeId = homeId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setMemberStatus(int memberStatus) {
        this.memberStatus = memberStatus;
    }

    public void setRole(int role) {
        this.role = role;
    }
}
