/*
 * Lists a coach's new messages: onCreate sends a GET carrying the current user's id as coachId,
 * and the reply is stored as JSON text through CoachMessageManager. The adapter keeps no rows of
 * its own; getCount, getItem and getView read the manager's message list on every call. For that
 * reason the reply handlers only change the manager's data and then tell the adapter to refresh.
 * Tapping a row opens CoachMessageShow with that row's position as the message index.
 */
package com.cyvinix.fitness;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.cyvinix.fitness.data.CoachMessageManager;
import com.cyvinix.fitness.data.User;
import com.cyvinix.fitness.util.FitnessAPI;

public class MessageListActivity extends BaseActivity {
    private ProgressDialog mdialog = null;
    private ListView mList = null;
    private TitleBar mTitleBar;
    private MessageListAdapter mlAdapter;
    private MineListerOnItemClick myOnItemClick = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_list);
        // Created before the request, because both reply handlers call notifyDataSetChanged on it.
        mlAdapter = new MessageListAdapter(this);

        loadMessageData();

        mList = (ListView)findViewById(R.id.full_list);
        mList.setAdapter(mlAdapter);
        myOnItemClick = new MineListerOnItemClick();
        mList.setOnItemClickListener(myOnItemClick);

        updateTitleBar();
    }

    private void updateTitleBar() {
        mTitleBar = getTitleBar();
        mTitleBar.showBackButton(R.drawable.back_arrow, R.string.title_my);
        mTitleBar.setTitle(R.string.new_msg);
    }

    private boolean isCacheMessageListReady() {
        return true;
    }
    private void loadMessageData() {
        // The coach id is taken from the stored user.
        String url = FitnessAPI.COACH_LIST_NEW_MESSAGE + "?coachId=" + User.getUser(this).getId();
        httpRequest_get(url);
    }

    @Override
    protected void handleResult(JsonObject result) {
        String json = result.toString();
        CoachMessageManager.saveMessageData(this, json);
        // Makes the list re-read the manager's freshly saved data.
        mlAdapter.notifyDataSetChanged();
    }

    @Override
    protected void handleError(String errmsg) {
        handleError(errmsg, false);

        // On failure the manager's list is reset to empty, so the list shows zero rows.
        CoachMessageManager.initEmptyMessageContentList();
        mlAdapter.notifyDataSetChanged();
    }

    private class MineListerOnItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            launchMessageShowActivity(position);
        }
    }
    private void launchMessageShowActivity(int position) {
        Intent in = new Intent();
        // The row position passed here indexes the same manager list the adapter reads.
        in.setClassName(getApplicationContext(),"com.cyvinix.fitness.CoachMessageShow");
        in.putExtra(CoachMessageShow.MESSAGE_INDEX, position);
        startActivity(in);
    }

    private class MessageListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MessageListAdapter(Context context){
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return CoachMessageManager.getMessageContentList().size();
        }

        @Override
        public Object getItem(int position) {
            return CoachMessageManager.getMessageContentList().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks rely on position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A new row is inflated once and its child views are cached in its tag; recycled rows
            // skip the lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.message_list_item, null);
                holder.img = (ImageView)convertView.findViewById(R.id.message);
                holder.title = (TextView)convertView.findViewById(R.id.message_name);
                holder.info = (TextView)convertView.findViewById(R.id.message_detail);
                holder.date = (TextView)convertView.findViewById(R.id.message_time);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }

            CoachMessageManager.MessageContentListData.CoachMessageContent message = CoachMessageManager.getMessageContentList().get(position);
            // Every row gets the unread icon, and both the title and the detail show the subject.
            holder.img.setBackgroundResource(R.drawable.message_unread);
            holder.title.setText(message.subject);
            holder.info.setText(message.subject);
            holder.date.setText(message.sendTime);
            return convertView;
        }
    }


    /**
     * Cached child views of one list row, stored as that row's tag.
     */
    public final class ViewHolder{
        public ImageView img;
        public TextView title;
        public TextView info;
        public TextView date;
    }
}
