package cn.m4399.recharge.ui.fragment.concrete.confirm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.recharge.core.ConfigManager;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

import org.json.JSONObject;

/**
 * 网银充值
 */
public class WyCfmFragment extends TypeFragment {

    protected GridView channelGrid;
    protected PayChannel[] channels;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(RLayout("m4399_rec_page_confirm_wangyin"), container,
                false);

        initViews();

        return rootView;
    }

    /**
     * Money from the arguments overrides the order's amount when present. The bank list is then
     * read from config.
     */
    @Override
    protected void initData() {
        super.initData();
        try {
            order.setMoney(getArguments().getString("money"));
        } catch (Exception e) {
        }
        
        loadChannels();
    }

    /**
     * Reads pay_channels, then the "710" entry, then its bank string. If there is no config, no
     * "710" entry or no bank string, channels stays null. For example, "01,Bank A|02,Bank B" gives
     * two channels with codes 01 and 02; an entry without a name is named by its code.
     */
    private void loadChannels() {
        String banks = null;
        JSONObject data = ConfigManager.getInstance().getConfig();
        if (data != null) {
            JSONObject paychannels = data.optJSONObject("pay_channels");
            JSONObject wangyin = paychannels == null ? null : paychannels.optJSONObject("710");
            if (wangyin != null) banks = wangyin.optString("bank", null);
        }

        if (banks != null) {
            // Entries are separated by "|", each entry is "code,name"
            String[] entries = banks.split("\\|");
            channels = new PayChannel[entries.length];

            for (int i = 0; i < entries.length; i++) {
                String[] tuple = entries[i].split(",");
                channels[i] = new PayChannel(tuple[0], tuple.length > 1 ? tuple[1] : tuple[0]);
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        initChannelGrid();
        initBackText();
    }

    private void initBackText() {
        TextView tv = (TextView) findView("back_text");
        if (tv != null) tv.setText(RStringStr("m4399_rec_previous_step"));
    }

    private void initChannelGrid() {
        if (channelGrid != null) {
            // Clears any grid views left from a previous build before the adapter is replaced.
            channelGrid.removeAllViewsInLayout();
        }
        channelGrid = (GridView) findView("rmd_gridview");
        channelGrid.setAdapter(new ChannelAdapter());
    }

    /**
     * selectedIndex starts at 0, so the first bank is the default. getView marks only the item at
     * selectedIndex selected, and binding it sets the order's channel code.
     */
    private class ChannelAdapter extends BaseAdapter {
        public int selectedIndex;

        @Override
        public int getCount() {
            return channels == null ? 0 : channels.length;
        }

        @Override
        public Object getItem(int position) {
            return channels[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity())
                        .inflate(RLayout("m4399_rec_item_rmd"), null);
            }
            final Button item = (Button) convertView.findViewById(RId("rmd_item"));
            item.setText(channels[position].name);
            item.setSelected(position == selectedIndex);
            if (position == selectedIndex) {
                order.setChannelCode(channels[position].channelCode);
            }
            item.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Tapping the current selection does nothing. Otherwise the old button is
                    // deselected, the new one selected, and the order's channel code updated.
                    if (selectedIndex != position) {
                        // The grid's children are the visible items only; an item scrolled away is
                        // marked again when it is bound.
                        View shown = parent.getChildAt(
                                selectedIndex - channelGrid.getFirstVisiblePosition());
                        Button last = shown == null ? null : (Button) shown.findViewById(
                                RId("rmd_item"));
                        if (last != null) last.setSelected(false);
                        item.setSelected(true);
                        order.setChannelCode(channels[position].channelCode);
                        selectedIndex = position;
                    }
                }
            });

            return convertView;
        }
    }

    public final class PayChannel {
        public String channelCode;
        public String name;

        public PayChannel(String code, String name) {
            channelCode = code;
            this.name = name;
        }
    }
}
