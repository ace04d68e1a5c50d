/*
 * Turns home, member and room response beans into the SDK's home, member and room beans. Each
 * single-item converter first does a fastjson round trip (serialize the source, parse into the
 * target class), which copies every field whose JSON name matches in both classes. Explicit
 * setters then fill the fields whose names differ between the two classes. The list converters
 * return an empty list for a null input, and converting a home also converts its rooms.
 */
package com.tuya.smart.common;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.home.bean.HomeResponseBean;
import com.tuya.sdk.home.bean.MemberResponseBean;
import com.tuya.sdk.home.bean.RoomResponseBean;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.bean.MemberBean;
import com.tuya.smart.home.sdk.bean.RoomBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeanConverter {
    public static HomeBean convertHome(HomeResponseBean oldHome) {
        // The JSON round trip copies only same-named fields; the setters below map the renamed
        // ones, for example gid onto homeId.
        HomeBean newHomeBean = JSON.parseObject(JSON.toJSONString(oldHome), HomeBean.class);
        // The rooms copied by the JSON round trip would lack roomId, so they are replaced by rooms
        // run through convertRoom.
        newHomeBean.setRooms(convertRooms(oldHome.getRooms()));
        newHomeBean.setHomeId(oldHome.getGid());
        newHomeBean.setInviteName(oldHome.getNickName());
        newHomeBean.setHomeStatus(oldHome.getDealStatus());
        newHomeBean.setRole(oldHome.getRole());
        return newHomeBean;
    }

    private static MemberBean convertMember(MemberResponseBean oldMember) {
        // Five of the source fields have different names in MemberBean, for example username maps
        // to account, so each is set by hand after the JSON copy.
        MemberBean member = JSON.parseObject(JSON.toJSONString(oldMember), MemberBean.class);
        member.setHomeId(oldMember.getGid());
        member.setMemberId(oldMember.getId());
        member.setNickName(oldMember.getName());
        member.setAccount(oldMember.getUsername());
        member.setMemberStatus(oldMember.getDealStatus());
        member.setRole(oldMember.getRole());
        return member;
    }

    private static RoomBean convertRoom(RoomResponseBean oldRoom) {
        RoomBean room = JSON.parseObject(JSON.toJSONString(oldRoom), RoomBean.class);
        room.setRoomId(oldRoom.getId());
        return room;
    }

    public static List<HomeBean> convertHomes(List<HomeResponseBean> oldHomes) {
        List<HomeBean> newHomes = new ArrayList<>();
        // A null input yields an empty list rather than null, so callers can iterate the result
        // without a null check.
        if (oldHomes == null) {
            return newHomes;
        }
        for (HomeResponseBean oldHome : oldHomes) {
            newHomes.add(convertHome(oldHome));
        }
        return newHomes;
    }

    public static List<MemberBean> convertMembers(List<MemberResponseBean> oldMembers) {
        List<MemberBean> newMembers = new ArrayList<>();
        if (oldMembers == null) {
            return newMembers;
        }
        for (MemberResponseBean oldMember : oldMembers) {
            newMembers.add(convertMember(oldMember));
        }
        return newMembers;
    }

    public static List<RoomBean> convertRooms(List<RoomResponseBean> oldRooms) {
        // Unlike the home and member lists, rooms go into a CopyOnWriteArrayList, so the list can
        // be iterated while another thread changes it without a ConcurrentModificationException.
        List<RoomBean> newRooms = new CopyOnWriteArrayList<>();
        if (oldRooms == null) {
            return newRooms;
        }
        for (RoomResponseBean oldRoom : oldRooms) {
            newRooms.add(convertRoom(oldRoom));
        }
        return newRooms;
    }
}
