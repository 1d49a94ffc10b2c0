/** A widget the MIDlet creates for the screen flow (GameCanvasMidlet.createPresenter). */
public interface Presenter {
}
