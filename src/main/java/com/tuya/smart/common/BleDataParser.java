/*
 * Decodes binary packets made of four fixed marker bytes, a 4-byte little-endian content length,
 * that many bytes of tag-length-value descriptor fields, and optional fixed-width data rows after
 * them. The descriptor fields fill a DataParseBean with text fields, a time data-point id and a
 * list of data-point descriptors (id, type, byte length). parseDescribedPacket returns only the
 * descriptor and rejects a packet with bytes after the content. parseBatchData decodes such rows
 * against a descriptor list supplied by the caller. parseDescribedPacketShortLength does both in
 * one call and stores the rows in batchDps, and every step writes to the session log.
 */
package com.tuya.smart.common;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.bean.DataParseBean;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleDataParser {

    /**
     * 描述数据包解析
     *
     * @param packetData byte[]形式的数据包
     * @return 解析结果
     */
    public static DataParseBean parseDescribedPacket(String sessionId, byte[] packetData) {
        // Packets of 8 bytes or fewer cannot hold the header plus content and yield null.
        if (packetData.length > 8) {
            DataParseBean dataParseBean = new DataParseBean();

            // [0:4)
            boolean valid = toUnsigned(packetData[0]) == 0xAA && toUnsigned(packetData[1]) == 0xBB && toUnsigned(packetData[2]) == 0xCC && toUnsigned(packetData[3]) == 0xDD;
            if (!valid)
                return null;
            // [4:8)
            int contentLen = toUnsigned(packetData[4]) | toUnsigned(packetData[5]) << 8 | toUnsigned(packetData[6]) << 16 | toUnsigned(packetData[7]) << 24;
            if (contentLen <= 0) {
                return null;
            }
            // [8: 8 + contentLen)
            byte[] content = ByteUtils.slice(packetData, 8, contentLen);
            // A content slice whose length differs from the declared length rejects the packet.
            if (content.length != contentLen) {
                return null;
            }

            ByteBuffer contentBuffer = ByteBuffer.wrap(content);
            try {
                // Each field is one tag byte, one unsigned length byte and that many value bytes.
                // A length that runs past the content throws BufferUnderflowException, which ends
                // the walk but keeps the fields already read.
                while (contentBuffer.remaining() > 0) {
                    int tag = contentBuffer.get() & 0xFF;
                    byte[] value = new byte[contentBuffer.get() & 0xFF];
                    contentBuffer.get(value);
                    // Tags above 5 have their values read and discarded, so an unknown field does
                    // not stop the walk.
                    if (tag == 0) {
                        dataParseBean.pid = StringUtils.toStringOrNull(value);
                    } else if (tag == 1) {
                        List<DataParseBean.DpDesBean> list = new ArrayList<>(value.length / 3);
                        // Each 3 bytes form one descriptor in the order id, type, byte length. A
                        // 7-byte value yields two descriptors, and its last byte is ignored.
                        for (int i = 0; i + 2 < value.length; i += 3) {
                            DataParseBean.DpDesBean dpDesBean = new DataParseBean.DpDesBean();
                            dpDesBean.dpId = 0xFF & value[i];
                            dpDesBean.type = 0xFF & value[i + 1];
                            dpDesBean.length = 0xFF & value[i + 2];
                            list.add(dpDesBean);
                        }
                        dataParseBean.updateDpDesBean(list);
                    } else if (tag == 2) {
                        // An empty tag-2 value rejects the whole packet.
                        if (value.length == 0) {
                            return null;
                        }
                        dataParseBean.timeDpId = 0xFF & value[0];
                    } else if (tag == 3) {
                        dataParseBean.uuid = StringUtils.toStringOrNull(value);
                    } else if (tag == 4) {
                        dataParseBean.otaDes = StringUtils.toStringOrNull(value);
                    } else if (tag == 5) {
                        List<DataParseBean.DpDesBean> list = new ArrayList<>();

                        ByteBuffer localContentBuffer = ByteBuffer.wrap(value);
                        // Entries are id, length, then that many filter bytes, so the value 05 02
                        // 00 00 gives dpId 5 with filter bytes 00 00.
                        while (localContentBuffer.remaining() > 0) {
                            DataParseBean.DpDesBean dpDesBean = new DataParseBean.DpDesBean();
                            dpDesBean.dpId = 0xFF & localContentBuffer.get();
                            dpDesBean.length = 0xFF & localContentBuffer.get();
                            byte[] filterValue = new byte[dpDesBean.length];
                            localContentBuffer.get(filterValue);
                            dpDesBean.filterValue = filterValue;
                            list.add(dpDesBean);

                        }
                        dataParseBean.updateDpDesBeanFilter(list);
                    }

                }
            } catch (BufferUnderflowException e) {
                e.printStackTrace();
                logParse(sessionId, "[parse1][ERROR] parse describe exception " + e.getMessage());
            }
            // These lines are logged even when the field walk stopped early, so the log shows what
            // was parsed.
            logParse(sessionId, "[parse1][des] pid = " + dataParseBean.pid);
            logParse(sessionId, "[parse1][des] timeDpId = " + dataParseBean.timeDpId);
            logParse(sessionId, "[parse1][des] uuid = " + dataParseBean.uuid);
            logParse(sessionId, "[parse1][des] otaDes = " + dataParseBean.otaDes);

            logParse(sessionId, "[parse1][des] dpDesList \n" + dataParseBean.dpDesList);

            // Any bytes after the content count as row data. This method accepts only
            // descriptor-only packets and returns null when rows follow.
            byte[] data = java.util.Arrays.copyOfRange(packetData, contentLen + 8, packetData.length);
            logParse(sessionId, "[parse1][data] data.length  " + data.length);

            if (data.length > 0) {
                return null;
            }

            return dataParseBean;
        }
        return null;
    }

    /**
     * Unpacks a timestamp packed into bytes 3 down to 0: 6 bits of years after 2018, then 4 of
     * month, 5 of day, 5 of hour, 6 of minute and 6 of second, read in the default time zone. For
     * example 00 00 42 04 gives 2019-01-01 00:00:00. Any other length falls back to the current
     * time, and the result is whole seconds as a string.
     */
    private static String decodeTimestamp(byte[] timestamp) {
        long time;
        if (timestamp.length == 4) {
            int year = 2018 + (timestamp[3] >> 2 & 0x3F);
            int month = (timestamp[3] & 0x03) << 2 | (timestamp[2] >> 6 & 0x03);
            int day = timestamp[2] >> 1 & 0x1F;
            int hour = (timestamp[2] & 0x1) << 4 | (timestamp[1] >> 4 & 0x0F);
            int minute = (timestamp[1] & 0x0F) << 2 | (timestamp[0] >> 6 & 0x03);
            int second = timestamp[0] & 0x3f;
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            calendar.set(Calendar.MILLISECOND, 0);
            time = calendar.getTimeInMillis();
        } else {
            time = System.currentTimeMillis();
        }
        return String.valueOf(time / 1000);
    }

    /**
     * 原始数据解析
     *
     * @param dataStr    byte[]形式的数据包
     * @param timeDpId   time 功能值
     * @param dpDesBeans DP点描述信息
     * @return 解析结果
     */
    public static List<DataParseBean.BatchDps> parseBatchData(String sessionId, byte[] dataStr, int timeDpId, List<DataParseBean.DpDesBean> dpDesBeans) {
        // Input of 8 bytes or fewer, or a null or empty descriptor list, yields null.
        if (dataStr.length > 8) {
            logParse(sessionId, "[parse1][data] data.length  " + dataStr.length);
            try {
                ByteBuffer contentBuffer = ByteBuffer.wrap(dataStr);
                if (dpDesBeans == null || dpDesBeans.size() == 0) {
                    return null;
                }
                int dpSize = dpDesBeans.size();
                List<DataParseBean.BatchDps> batchDpsList = new ArrayList<>();
                StringBuilder log = new StringBuilder();
                // Each row takes the descriptors' lengths in order, so descriptors of lengths 1
                // and 2 make 3-byte rows. A final row shorter than that throws
                // BufferUnderflowException, and the call returns null, dropping rows already
                // decoded.
                while (contentBuffer.remaining() > 0) {
                    DataParseBean.BatchDps batchDps = new DataParseBean.BatchDps();
                    Map<String, Object> dps = new HashMap<>();
                    for (int i = 0; i < dpSize; i++) {
                        // A zero-length descriptor aborts the whole parse with null.
                        if (dpDesBeans.get(i).length == 0) {
                            return null;
                        }
                        byte[] item = new byte[dpDesBeans.get(i).length];
                        contentBuffer.get(item);
                        int dpId = dpDesBeans.get(i).dpId;
                        int dpType = dpDesBeans.get(i).type;
                        // A data point whose bytes equal its descriptor's filterValue is left out
                        // of the row.
                        if (dpDesBeans.get(i).filterValue != null) {
                            if (Arrays.equals(item, dpDesBeans.get(i).filterValue)) {
                                continue;
                            }
                        }
                        // The time data point sets the row's timestamp instead of becoming a
                        // value.
                        if (timeDpId == dpId) {
                            String dpTime = decodeTimestamp(item);
                            batchDps.setDpsTime(dpTime);
                            continue;
                        }
                        // Type 0 and 4 give hex text, 1 gives true for any nonzero first byte, 2
                        // goes through bytesToInt and 3 gives text. Types 7, 9 and 10 read two
                        // big-endian bytes, 8 reads the first byte, and other types are dropped. A
                        // type 7, 9 or 10 item shorter than two bytes throws like a short row.
                        // With descriptors (1, type 1, length 1) and (2, type 9, length 2), the
                        // row 01 FF FE gives {"1":true,"2":-2}.
                        if (dpType == 0) {
                            String value = ByteUtils.toHexString(item);
                            dps.put(String.valueOf(dpId), value);
                        } else if (dpType == 1) {
                            dps.put(String.valueOf(dpId), item[0] == 0 ? false : true);
                        } else if (dpType == 2) {
                            Object value = ByteUtils.bytesToInt(item);
                            dps.put(String.valueOf(dpId), value);
                        } else if (dpType == 3) {
                            Object value = StringUtils.toStringOrNull(item);
                            dps.put(String.valueOf(dpId), value);
                        } else if (dpType == 4) {
                            Object value = ByteUtils.toHexString(item);
                            dps.put(String.valueOf(dpId), value);
                        } else if (dpType == 7) {
                            Object value = ByteBuffer.wrap(item).getChar();
                            dps.put(String.valueOf(dpId), value);
                        } else if (dpType == 8) {
                            dps.put(String.valueOf(dpId), ByteUtils.unsignedByteValue(item[0]));
                        } else if (dpType == 9) {
                            Object value = ByteBuffer.wrap(item).getShort();
                            dps.put(String.valueOf(dpId), value);
                        } else if (dpType == 10) {
                            Object value = ByteUtils.unsignedShortValue(ByteBuffer.wrap(item).getShort());
                            dps.put(String.valueOf(dpId), value);
                        } else {
                            // not support
                        }
                    }
                    String dpsValue = JSON.toJSONString(dps);
                    // Rows with no value left after filtering and time extraction are dropped.
                    // Kept rows without a decoded time get the current time in seconds.
                    if (!TextUtils.equals(dpsValue, "{}")) {
                        if (TextUtils.isEmpty(batchDps.getDpsTime())) {
                            batchDps.setDpsTime(String.valueOf(System.currentTimeMillis() / 1000));
                            logParse(sessionId, "[parse1][data] fill time= " + String.valueOf(System.currentTimeMillis() / 1000));
                        }
                        batchDps.setDps(dpsValue);
                        batchDpsList.add(batchDps);
                    }
                    log.append("[parse1][data] dps = " + dpsValue + "\n");
                }
                logParse(sessionId, log.toString());
                return batchDpsList;
            } catch (BufferUnderflowException e) {
                e.printStackTrace();
                logParse(sessionId, "[parse1][ERROR] parse data exception " + e.getMessage());
            }
        }
        return null;
    }

    private static void logParse(String sessionId, String message) {
        BleLogRegistry.INSTANCE.appendLog(sessionId, message);
    }

    /**
     * Maps a signed byte to 0 to 255 so the marker and length comparisons work.
     */
    private static int toUnsigned(byte data) {
        return data & 0xFF;
    }

    /**
     * 描述数据包解析
     *
     * @param packetData byte[]形式的数据包
     * @return 解析结果
     */
    public static DataParseBean parseDescribedPacketShortLength(String sessionId, byte[] packetData) {
        // Uses the same header and field checks as parseDescribedPacket, but decodes the bytes
        // after the content as rows instead of rejecting them. A packet with no rows is still
        // returned.
        if (packetData.length > 8) {
            DataParseBean dataParseBean = new DataParseBean();

            // [0:4)
            boolean valid = toUnsigned(packetData[0]) == 0xAA && toUnsigned(packetData[1]) == 0xBB && toUnsigned(packetData[2]) == 0xCC && toUnsigned(packetData[3]) == 0xDD;
            if (!valid)
                return null;
            // [4:8)
            int contentLen = toUnsigned(packetData[4]) | toUnsigned(packetData[5]) << 8 | toUnsigned(packetData[6]) << 16 | toUnsigned(packetData[7]) << 24;
            if (contentLen <= 0) {
                return null;
            }
            // [8: 8 + contentLen)
            byte[] content = ByteUtils.slice(packetData, 8, contentLen);
            if (content.length != contentLen) {
                return null;
            }

            ByteBuffer contentBuffer = ByteBuffer.wrap(content);
            try {
                while (contentBuffer.remaining() > 0) {
                    int tag = contentBuffer.get() & 0xFF;
                    byte[] value = new byte[contentBuffer.get() & 0xFF];
                    contentBuffer.get(value);
                    if (tag == 0) {
                        dataParseBean.pid = StringUtils.toStringOrNull(value);
                    } else if (tag == 1) {
                        List<DataParseBean.DpDesBean> list = new ArrayList<>(value.length / 3);
                        for (int i = 0; i + 2 < value.length; i += 3) {
                            DataParseBean.DpDesBean dpDesBean = new DataParseBean.DpDesBean();
                            dpDesBean.dpId = 0xFF & value[i];
                            dpDesBean.type = 0xFF & value[i + 1];
                            dpDesBean.length = 0xFF & value[i + 2];
                            list.add(dpDesBean);
                        }
                        dataParseBean.updateDpDesBean(list);
                    } else if (tag == 2) {
                        // An empty tag-2 value throws BufferUnderflowException here. That stops
                        // the field walk instead of rejecting the packet, as parseDescribedPacket
                        // does.
                        dataParseBean.timeDpId = 0xFF & ByteBuffer.wrap(value).get();
                    } else if (tag == 3) {
                        dataParseBean.uuid = StringUtils.toStringOrNull(value);
                    } else if (tag == 4) {
                        dataParseBean.otaDes = StringUtils.toStringOrNull(value);
                    } else if (tag == 5) {
                        List<DataParseBean.DpDesBean> list = new ArrayList<>();

                        ByteBuffer localContentBuffer = ByteBuffer.wrap(value);
                        while (localContentBuffer.remaining() > 0) {
                            DataParseBean.DpDesBean dpDesBean = new DataParseBean.DpDesBean();
                            dpDesBean.dpId = 0xFF & localContentBuffer.get();
                            dpDesBean.length = 0xFF & localContentBuffer.get();
                            byte[] filterValue = new byte[dpDesBean.length];
                            localContentBuffer.get(filterValue);
                            dpDesBean.filterValue = filterValue;
                            list.add(dpDesBean);

                        }
                        dataParseBean.updateDpDesBeanFilter(list);
                    }

                }
            } catch (BufferUnderflowException e) {
                e.printStackTrace();
                logParse(sessionId, "[parse][ERROR] parse describe exception " + e.getMessage());
            }
            logParse(sessionId, "[parse][des] pid = " + dataParseBean.pid);
            logParse(sessionId, "[parse][des] timeDpId = " + dataParseBean.timeDpId);
            logParse(sessionId, "[parse][des] uuid = " + dataParseBean.uuid);
            logParse(sessionId, "[parse][des] otaDes = " + dataParseBean.otaDes);

            logParse(sessionId, "[parse][des] dpDesList \n" + dataParseBean.dpDesList);

            byte[] data = java.util.Arrays.copyOfRange(packetData, contentLen + 8, packetData.length);
            logParse(sessionId, "[parse][data] data.length  " + data.length);


            // Rows are decoded as in parseBatchData, using the descriptor list and timeDpId just
            // parsed from this packet.
            try {
                contentBuffer = ByteBuffer.wrap(data);

                List<DataParseBean.DpDesBean> dpDesBeans = dataParseBean.dpDesList;
                if (dpDesBeans == null || dpDesBeans.size() == 0) {
                    // With no descriptors the rows are not read, and the bean is returned without
                    // batchDps being assigned.
                    return dataParseBean;
                }
                int dpSize = dpDesBeans.size();
                List<DataParseBean.BatchDps> batchDpsList = new ArrayList<>();
                StringBuilder log = new StringBuilder();
                while (contentBuffer.remaining() > 0) {
                    DataParseBean.BatchDps batchDps = new DataParseBean.BatchDps();
                    Map<String, Object> dps = new HashMap<>();
                    for (int i = 0; i < dpSize; i++) {
                        if (dpDesBeans.get(i).length == 0) {
                            // A zero-length descriptor still returns null for the whole packet,
                            // discarding the descriptor already parsed.
                            return null;
                        }
                        byte[] item = new byte[dpDesBeans.get(i).length];
                        contentBuffer.get(item);
                        int dpId = dpDesBeans.get(i).dpId;
                        int dpType = dpDesBeans.get(i).type;
                        if (dpDesBeans.get(i).filterValue != null) {
                            if (Arrays.equals(item, dpDesBeans.get(i).filterValue)) {
                                continue;
                            }
                        }
                        if (dataParseBean.timeDpId == dpId) {
                            String dpTime = decodeTimestamp(item);
                            batchDps.setDpsTime(dpTime);
                            continue;
                        }
                        if (dpType == 0) {
                            String value = ByteUtils.toHexString(item);
                            dps.put(String.valueOf(dpId), value);
                        } else if (dpType == 1) {
                            dps.put(String.valueOf(dpId), item[0] == 0 ? false : true);
                        } else if (dpType == 2) {
                            Object value = ByteUtils.bytesToInt(item);
                            dps.put(String.valueOf(dpId), value);
                        } else if (dpType == 3) {
                            Object value = StringUtils.toStringOrNull(item);
                            dps.put(String.valueOf(dpId), value);
                        } else if (dpType == 4) {
                            Object value = ByteUtils.toHexString(item);
                            dps.put(String.valueOf(dpId), value);
                        } else if (dpType == 7) {
                            Object value = ByteBuffer.wrap(item).getChar();
                            dps.put(String.valueOf(dpId), value);
                        } else if (dpType == 8) {
                            dps.put(String.valueOf(dpId), ByteUtils.unsignedByteValue(item[0]));
                        } else if (dpType == 9) {
                            Object value = ByteBuffer.wrap(item).getShort();
                            dps.put(String.valueOf(dpId), value);
                        } else if (dpType == 10) {
                            Object value = ByteUtils.unsignedShortValue(ByteBuffer.wrap(item).getShort());
                            dps.put(String.valueOf(dpId), value);
                        } else {
                            // not support
                        }
                    }
                    String dpsValue = JSON.toJSONString(dps);
                    if (!TextUtils.equals(dpsValue, "{}")) {
                        if (TextUtils.isEmpty(batchDps.getDpsTime())) {
                            batchDps.setDpsTime(String.valueOf(System.currentTimeMillis() / 1000));
                            logParse(sessionId, "[parse][data] fill time= " + String.valueOf(System.currentTimeMillis() / 1000));
                        }
                        batchDps.setDps(dpsValue);
                        batchDpsList.add(batchDps);
                    }
                    log.append("[parse][data] dps = " + dpsValue + "\n");
                }
                dataParseBean.batchDps = batchDpsList;
                logParse(sessionId, log.toString());
            } catch (BufferUnderflowException e) {
                e.printStackTrace();
                logParse(sessionId, "[parse][ERROR] parse data exception " + e.getMessage());
            }

            return dataParseBean;
        }
        return null;
    }

}
