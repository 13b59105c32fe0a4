package cn.m4399.recharge.ui.fragment.abs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * A page of the recharge. onCreateView runs initData; a subclass then builds rootView, and
 * bindListeners and initBackButton run once the view exists.
 */
public abstract class BaseFragment extends Fragment {

    protected View rootView;
    protected Navigator navigator;
    protected Order currentOrder;

    /**
     * The activity that shows the pages. The pay type a page is opened for is its "pay_type"
     * argument; navTo names its back stack entry.
     */
    public interface Navigator {
        void navigateTo(BaseFragment fragment, int navTo);

        void showFragment(BaseFragment fragment, int payType, int navTo);

        /** Opens the page of this pay type. */
        void showPayment(int payType);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        navigator = (Navigator) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initData();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindListeners();
    }

    protected abstract void initData();

    protected void bindListeners() {
        initBackButton();
    }

    protected void initBackButton() {
        View back = findView("sdk_back");
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
    }

    protected View findView(String name) {
        return rootView.findViewById(RId(name));
    }

    protected int getPayType() {
        return getArguments().getInt("pay_type");
    }

    protected String getResultMessage(int code) {
        return PayResult.getMessageByCode(code);
    }

    protected int RLayout(String name) {
        return FtnnRes.RLayout(name);
    }

    protected int RId(String name) {
        return FtnnRes.RId(name);
    }

    protected int RString(String name) {
        return FtnnRes.RString(name);
    }

    protected String RStringStr(String name) {
        return FtnnRes.RStringStr(name);
    }

    protected int RDrawable(String name) {
        return FtnnRes.RDrawable(name);
    }
}
