/*
 * Lets the user pick a payment method for the current order and opens the first usable pay type of
 * that method. initData prepares ChannelManager for the order's money, lists the methods for that
 * amount and reads the record-entry switch. The grid adapter shows each method with an icon loaded
 * asynchronously. The click listener checks suspension and each pay type's OrderConfig before
 * asking the navigator to show the payment. When the switch is on, a popup leading to
 * HistoryRecordFragment is shown on each resume and dismissed on pause, view destruction and
 * destroy.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.recharge.core.AppContextHolder;
import cn.m4399.recharge.core.ChannelManager;
import cn.m4399.recharge.core.LocalStore;
import cn.m4399.recharge.core.PaymentRegistry;
import cn.m4399.recharge.core.ConfigManager;
import cn.m4399.recharge.control.strategy.common.PaymentStrategy;
import cn.m4399.recharge.model.OrderConfig;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PaymentMethod;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.MessageDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SystemUtils;

/**
 * 支付方式选择
 */
public class MainFragment extends BaseFragment {

    /**
     * Grid position i is the i-th entry in ascending key order; both the adapter and the click
     * listener read it with valueAt, so they agree on positions.
     */
    private SparseArray<PaymentMethod> payMethods;

    private GridView paymentGrid;

    private Order order;
    private PaymentStrategy.SubjectProvider paymentStrategy;

    private PopupWindow recordEntryPopup;
    /**
     * When false, onResume never shows the popup and dismissRecordEntry does nothing.
     */
    private boolean hasRecordEntry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(RLayout("m4399_rec_page_main"), container, false);

        initViews();

        LocalStore.onMainPageShown();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posted so the popup is shown once rootView is attached; showAtLocation needs the
        // parent's window token. The config's switch decides whether there is an entry at all.
        if (hasRecordEntry) rootView.post(new Runnable() {

            @Override
            public void run() {
                showRecordEntry();
            }
        });
    }

    @Override
    public void onPause() {
        // The popup is dismissed and nulled on pause, so the next onResume builds a fresh one.
        super.onPause();
        dismissRecordEntry();
    }

    @Override
    public void onDestroy() {
        // dismissRecordEntry nulls the field, so after onPause or onDestroyView has run, this call
        // finds null and does nothing.
        super.onDestroy();
        dismissRecordEntry();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissRecordEntry();
    }

    private void showRecordEntry() {
        // Builds the popup only while an activity is present and not finishing; otherwise the
        // entry is skipped without notice. The popup is created non-focusable, so it does not take
        // focus from the page.
        if (recordEntryPopup == null) {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            final TextView entry = (TextView) LayoutInflater.from(getActivity()).inflate(
                    RLayout("m4399_rec_popwin_record_entry"), null);

            entry.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openHistoryRecord();
                }
            });

            recordEntryPopup = new PopupWindow(entry, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
            recordEntryPopup.setAnimationStyle(FtnnRes.RStyle("m4399HistoryRecordEntryAnim"));
        }

        // The isShowing check prevents a second show; the popup sits at the bottom-right of
        // rootView's window, raised by the dimen offset.
        if (!recordEntryPopup.isShowing()) {
            // Get the offset in xml
            int offset = AppContextHolder.getAppContext().getResources()
                    .getDimensionPixelSize(FtnnRes.R("m4399_rec_record_entry_offset", "dimen"));
            recordEntryPopup.showAtLocation(rootView, Gravity.BOTTOM | Gravity.RIGHT, 0, offset);
            recordEntryPopup.update();
        }
    }

    private void dismissRecordEntry() {
        if (hasRecordEntry && recordEntryPopup != null) {
            recordEntryPopup.dismiss();
            recordEntryPopup = null;
        }
    }

    private void openHistoryRecord() {
        HistoryRecordFragment historyRecordFragment = new HistoryRecordFragment();
        navigator.showFragment(historyRecordFragment, 67, 6);
    }

    @Override
    protected void initData() {
        // ChannelManager is prepared for the order's money before the methods are listed and
        // before getOrderConfig is consulted on click.
        order = Order.getInstance().getOrder();
        ChannelManager.prepare(order.getMoney());
        payMethods = PaymentRegistry.getPaymentMethods(order.getMoney());
        paymentStrategy = PaymentStrategy.getDefault();

        // Any positive switch value turns the entry on; zero or a negative value leaves it off.
        hasRecordEntry = ConfigManager.getInstance().getRecordEntrySwitch() > 0;
    }

    protected void initViews() {
        initPaymentGrid();
        initSum();
        initSubject();
        initUnit();
        initRoleInfo();
    }

    private void initSum() {
        TextView tv = (TextView) findView("sum");
        if (tv != null) tv.setText(order.getMoney());
    }

    private void initSubject() {
        // The default strategy names the goods for the amount, and that name is formatted into the
        // good-subject string resource.
        String subject = paymentStrategy.getSubject(order.getMoney());
        String subjectStr = String.format(RStringStr("m4399_rec_good_subject"), subject);

        TextView tv = (TextView) findView("subject");
        if (tv != null) tv.setText(subjectStr);
    }

    private void initUnit() {
        TextView tv = (TextView) findView("unit");
        if (tv != null)
            tv.setText(RString("m4399_rec_unit_yuan"));
    }

    private void initRoleInfo() {
        TextView tv = (TextView) findView("role_info");
        if (tv != null) tv.setText(order.getRoleInfo());
    }

    private void initPaymentGrid() {
        paymentGrid = (GridView) findView("payment_gridview");
        paymentGrid.setAdapter(new PaymentAdapter());
        paymentGrid.setOnItemClickListener(new PaymentItemClickListener());
    }

    private void showMessageDialog(String message) {
        MessageDialog messageDialog = new MessageDialog(getActivity());
        messageDialog.setTitle(String.format(RStringStr("m4399_rec_mt_title"),
                RStringStr("m4399_rec_mt_channel")));
        messageDialog.setMessage(message);
        messageDialog.show();
    }

    private class PaymentItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A suspended method only shows its suspendMessage in a dialog. Otherwise pay types
            // are tried in array order, and the first whose config exists, is enabled and is not
            // suspended is opened. For example, with types {a, b} where a has no config, b opens.
            // If no type qualifies, the click does nothing.
            PaymentMethod payMethod = payMethods.valueAt(position);

            FtnnLog.v("MainFragment", payMethod);

            if (!payMethod.isSuspended()) {
                // Open the first usable pay type of this method
                for (int payType : payMethod.payTypes) {
                    OrderConfig config = ChannelManager.getOrderConfig(payType);

                    if (config != null && config.enabled && !config.isSuspended()) {

                        // Dismissed before opening a payment, including when the check below then
                        // stops the navigation.
                        if (null != recordEntryPopup) {
                            recordEntryPopup.dismiss();
                            recordEntryPopup = null;
                        }

                        // This pay type also needs SystemUtils.hasWeixin to be true; otherwise a
                        // long toast is shown and nothing opens.
                        if (payType == 89) {
                            if (!SystemUtils.hasWeixin(AppContextHolder.getAppContext())) {
                                Toast.makeText(getActivity(), FtnnRes.RString("m4399_rec_wx_install_tips"), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        navigator.showPayment(payType);

                        return;
                    }
                }
            } else {
                showMessageDialog(payMethod.suspendMessage);
                return;
            }
        }
    }

    private class PaymentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts every method, hidden ones included, so grid positions match payMethods
            // indexes.
            return payMethods.size();
        }

        @Override
        public Object getItem(int position) {
            return payMethods.valueAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final PaymentMethod paymentMethod = payMethods.valueAt(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        RLayout("m4399_rec_item_payment"), null);
            }

            // Hide payment items
            boolean hidePayItem = paymentMethod.hideable && LocalStore.isHideMode();
            // A reused cell may have been hidden before, so the visibility is set both ways.
            // INVISIBLE rather than GONE keeps the cell's space and leaves the other methods in
            // their grid positions.
            convertView.setVisibility(hidePayItem ? View.INVISIBLE : View.VISIBLE);

            final ImageView itemImage = (ImageView) convertView.findViewById(RId("item_image"));
            itemImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The icon loads asynchronously, into the cell only while it still shows this method.
            // Suspended methods get the subscript overlay.
            itemImage.setTag(paymentMethod);
            AppContextHolder.getImageLoader().loadImage(paymentMethod.iconUrl,
                    AppContextHolder.getDisplayOptions(),
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The tag is compared by identity, so only the object bound last
                            // counts; a null bitmap leaves the cell's earlier image in place.
                            if (loadedImage != null && itemImage.getTag() == paymentMethod) {
                                Drawable drawable = buildItemDrawable(paymentMethod.isSuspended(), loadedImage);
                                itemImage.setImageDrawable(drawable);
                            }
                        }
                    });

            TextView itemText = (TextView) convertView.findViewById(RId("item_text"));
            itemText.setText(paymentMethod.name);

            return convertView;
        }
    }

    /**
     * For a suspended method, the subscript drawable is layered over the icon.
     */
    private Drawable buildItemDrawable(boolean suspended, Bitmap iconBmp) {
        // Built with the app Resources so the bitmap is scaled to the display density.
        Drawable mainDrawable = new BitmapDrawable(
                AppContextHolder.getAppContext().getResources(), iconBmp);

        if (suspended) {
            Drawable subscript = AppContextHolder.getAppContext().getResources().getDrawable(
                    RDrawable("m4399_rec_mt_subscript"));

            // The subscript comes second, so it is drawn above the icon, and both layers fill the
            // same bounds.
            Drawable[] drawablesArray = {mainDrawable, subscript};
            mainDrawable = new LayerDrawable(drawablesArray);
        }

        return mainDrawable;
    }
}
