package com.dorreno.pos.pages;

/**
 * Base of every presenter: holds the attached view and the model made by createModel.
 * getView is null while no view is attached, so callbacks that arrive late check isViewAttached
 * first.
 */
public abstract class BasePresenter<V extends BaseView, M extends BaseModel> {

    private V view;
    private M model;
    private boolean modelCreated = false;

    /**
     * Attaching the same view again (fragments do so on every enter animation) changes nothing.
     */
    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        this.view = null;
    }

    public boolean isViewAttached() {
        return view != null;
    }

    public V getView() {
        return view;
    }

    /**
     * The model is made once, on first use. createModel may return null when the presenter has
     * no model.
     */
    public M getModel() {
        if (!modelCreated) {
            model = createModel();
            modelCreated = true;
        }
        return model;
    }

    protected abstract M createModel();
}
