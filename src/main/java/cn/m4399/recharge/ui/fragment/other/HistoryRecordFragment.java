/*
 * Lists the records held by RecordManager, one OrderRecordRow per record, or shows a no-record
 * message instead. initData takes the records array, which both the adapter and the choice of the
 * list or the empty message then read. An extra back area returns through the activity's
 * onBackPressed.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.recharge.core.record.RecordManager;
import cn.m4399.recharge.model.RecordItem;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.OrderRecordRow;
import cn.m4399.recharge.utils.common.FtnnLog;

public class HistoryRecordFragment extends BaseFragment {

  /**
   * Set from RecordManager in initData; the adapter's count and rows come straight from this
   * array.
   */
  private RecordItem[] records;
  private RecordManager recordManager;

  private ListView recordList;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    rootView = inflater.inflate(RLayout("m4399_rec_page_history_record"),
        container, false);

    initViews();

    return rootView;
  }

  @Override
  protected void initBackButton() {
    super.initBackButton();

    LinearLayout content = (LinearLayout) findView("ll_record_back");
    if (content != null) {
      content.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          getActivity().onBackPressed();
        }
      });
    }
  }

  @Override
  protected void initData() {
    recordManager = RecordManager.getInstance();
    records = recordManager.getRecords();
  }

  protected void initViews() {
    initRecordList();
  }

  private void initRecordList() {
    // With records, any old list's children are cleared before the list is looked up and given a
    // new adapter. With none, the empty message is shown and the container is taken out of layout
    // with GONE.
    if (hasRecords()) {
      if (recordList != null) {
        recordList.removeAllViewsInLayout();
      }
      recordList = (ListView) findView("lv_order_list");
      recordList.setAdapter(new RecordAdapter());
    } else {
      TextView tv = (TextView) findView("tv_no_record");
      tv.setVisibility(View.VISIBLE);

      LinearLayout ll = (LinearLayout) findView("ll_record_container");
      ll.setVisibility(View.GONE);
    }
  }

  private boolean hasRecords() {
    FtnnLog.d("HistoryRecordFragment", records.length);
    return records != null && records.length > 0;
  }

  private class RecordAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      // The adapter is installed only after hasRecords found a non-empty array, so records is
      // non-null here.
      return records.length;
    }

    @Override
    public Object getItem(int position) {
      return records[position];
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(final int position, View convertView,
        final ViewGroup parent) {

      // A new row is built for every position and convertView is ignored, so rows are never
      // reused.
      return new OrderRecordRow(getActivity(), records[position]);
    }
  }
}
