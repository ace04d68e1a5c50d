// Stand-in for the Tuya SDK's BasePresenter (base of the SDK's presenters; not served by any
// registry); only the member the in-repo com.tuya files call. It holds nothing of its own to
// release, so onDestroy leaves the release to the subclass.
package com.tuya.smart.android.mvp.presenter;

public class BasePresenter {

    public void onDestroy() {
    }
}
