/*
 * Keeps scene beans in one process-wide instance, reached through getInstance, across five
 * separate collections: two lists that are replaced wholesale and three maps keyed by scene id for
 * current, pending and cached scenes. No method copies entries from one collection to another.
 */
package com.tuya.smart.common;

import com.tuya.smart.home.sdk.bean.scene.SceneBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SceneCache {

    private List<SceneBean> sceneList = new ArrayList<>();

    private List<SceneBean> scenes = new ArrayList<>();

    private Map<String, SceneBean> scenesById = new HashMap<>();
    private Map<String, SceneBean> pendingScenesById = new HashMap<>();
    private Map<String, SceneBean> cachedScenesById = new HashMap<>();



    /**
     * The holder class is initialized on the first call, so the instance is created lazily and
     * only once under JVM class initialization.
     */
    public static SceneCache getInstance() {
        return InstanceHolder.instance;
    }

    public void addScene(SceneBean sceneBean) {
        // A bean whose id is already present replaces the earlier entry.
        scenesById.put(sceneBean.getId(), sceneBean);
    }

    public void removeScene(String sceneId) {
        scenesById.remove(sceneId);
    }

    public void setScenes(List<SceneBean> scenesList) {
        // Clearing before adding replaces the contents in place; the list object stays the same,
        // so references taken from getScenes see the new contents.
        scenes.clear();
        scenes.addAll(scenesList);
    }

    public SceneBean getScene(String sceneId) {
        return scenesById.get(sceneId);
    }

    public List<SceneBean> getScenes() {
        // Returns the live list rather than a copy, so caller changes alter the cache.
        return scenes;
    }

    public void addPendingScene(SceneBean sceneBean) {
        pendingScenesById.put(sceneBean.getId(), sceneBean);
    }

    public void setSceneList(List<SceneBean> list) {
        sceneList.clear();
        sceneList.addAll(list);
    }

    public Map<String, SceneBean> getPendingScenes() {
        return pendingScenesById;
    }

    public void removePendingScene(String sceneId) {
        pendingScenesById.remove(sceneId);
    }

    public SceneBean getPendingScene(String sceneId) {
        return pendingScenesById.get(sceneId);
    }

    public Map<String, SceneBean> getScenesById() {
        return scenesById;
    }

    public void addCachedScene(SceneBean sceneBean) {
        cachedScenesById.put(sceneBean.getId(), sceneBean);
    }

    public SceneBean getCachedScene(String sceneId) {
        return cachedScenesById.get(sceneId);
    }

    public List<SceneBean> getSceneList() {
        return sceneList;
    }

    /**
     * Pending scenes are left untouched by this reset.
     */
    public void clear() {
        sceneList.clear();
        cachedScenesById.clear();
        scenes.clear();
        scenesById.clear();
    }


    public void removeCachedScene(String sceneId) {
        if (cachedScenesById.containsKey(sceneId)) {
            cachedScenesById.remove(sceneId);
        }
    }

    static class InstanceHolder {
        private static final SceneCache instance = new SceneCache();

        private InstanceHolder() {}
    }
}
