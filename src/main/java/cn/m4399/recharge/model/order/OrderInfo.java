package cn.m4399.recharge.model.order;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

/**
 * The page a pay runs from, which opens the pages that follow it.
 */
public interface OrderInfo {
    void openFragment(BaseFragment fragment, int navTo);

    void openFragmentForResult(BaseFragment fragment, int navTo);
}
