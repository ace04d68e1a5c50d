/*
 * Keeps RoomBean objects keyed by room id in a single lazily created instance. setRooms replaces
 * the whole contents, the put and remove methods change single entries, and updateDisplayOrders
 * copies display orders from server responses onto rooms already cached. getAllRooms returns a
 * copy of the current values.
 */
package com.tuya.smart.common;

import com.tuya.sdk.home.bean.RoomResponseBean;
import com.tuya.smart.home.sdk.bean.RoomBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RoomCache {
    private static volatile RoomCache instance;
    private ConcurrentHashMap<Long, RoomBean> rooms;

    private RoomCache() {
        rooms = new ConcurrentHashMap<>();
    }

    public static RoomCache getInstance() {
        if (instance == null) {
            synchronized (RoomCache.class) {
                if (instance == null) {
                    instance = new RoomCache();
                }
            }
        }
        return instance;
    }

    public RoomBean getRoom(Long roomId) {
        return rooms.get(roomId);
    }

    public void removeRoom(long roomId) {
        rooms.remove(roomId);
    }

    public void putRoom(Long roomId, RoomBean room) {
        rooms.put(roomId, room);
    }

    /**
     * Every id in roomResults must already be cached, because the room found by getRoom is used
     * without a null check.
     */
    public void updateDisplayOrders(ArrayList<RoomResponseBean> roomResults) {
        for (RoomResponseBean independentRoom: roomResults) {
            RoomCache.getInstance().getRoom(Long.valueOf(independentRoom.getId())).setDisplayOrder(independentRoom.getDisplayOrder());
        }
    }

    public void setRooms(List<RoomBean> roomBeans) {
        // A null list leaves the cache as it is, while an empty list empties it.
        if (roomBeans == null) return;
        // Clears first so rooms missing from the new list do not stay cached.
        clearRooms();
        for (RoomBean roomBean: roomBeans) {
            rooms.put(roomBean.getRoomId(), roomBean);
        }
    }

    public List<RoomBean> getAllRooms() {
        // A copied list, so callers can iterate or change it without touching the map.
        return new CopyOnWriteArrayList<>(rooms.values());
    }

    public void clearRooms() {
        rooms.clear();
    }


}
