// Stand-in for EpMedia's OnEditorListener (not served): written from this app's callers; result callbacks of an EpEditor command.
package VideoHandle;

public interface OnEditorListener {
    void onSuccess();

    void onFailure();

    void onProgress(float progress);
}
