// Stand-in for the maker's library com.viterbi, which no registry serves.
package com.viterbi.common.base;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.lang.reflect.ParameterizedType;

public abstract class BaseActivity<VDB, P extends BasePresenter> extends Activity implements View.OnClickListener {
    protected Context mContext;
    protected VDB binding;

    @SuppressWarnings("unchecked")
    protected void setDataBindingLayout(int layoutId) {
        mContext = this;
        View root = getLayoutInflater().inflate(layoutId, null);
        setContentView(root);
        try {
            Class<?> type = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            binding = (VDB) type.getConstructor(View.class).newInstance(root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        initView();
        bindEvent();
    }

    public abstract void initView();

    public abstract void bindEvent();

    public abstract void onClickCallback(View v);

    @Override
    public void onClick(View v) {
        onClickCallback(v);
    }
}
