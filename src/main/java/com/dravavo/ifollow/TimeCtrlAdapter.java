/*
 * Shows a list of time-control or guardian-phone records and lets the user edit or delete each
 * one. getView renders each record either as a start–end time with its repeat days or as its phone
 * number. Both the text and the delete button of each row are tagged with the record id, and
 * onClick uses that id to find the record's index. Tapping the text opens an edit screen for the
 * record. Tapping delete sends a delete request, and the handler removes the row when the reply
 * reports success. The host must set items, curType, userId and progressDialog before rows are
 * tapped.
 */
package com.dravavo.ifollow;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class TimeCtrlAdapter extends BaseAdapter implements OnClickListener {
	/**
	 * Caches a row's views in the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	static class ViewHolder // 辅助静态类Viewholder
	{
		TextView timeText;	 	
		Button deleteButton;		
	}
	private Context context = null;
	/**
	 * getCount treats null as an empty list, but getView and onClick read it directly.
	 */
	public ArrayList<TimeCtrl> items = null;      //列表显示数据
    public ProgressDialog progressDialog; 
    public String userId;    
    /**
     * Becomes true only after a delete succeeds, so the host can tell that the list changed.
     */
    public boolean dataChanged;    
    /**
     * Chooses both the edit screen and the delete command, and is compared with equals, so it must
     * be non-null before any tap.
     */
    public String curType;
    /**
     * Holds the index of the row being deleted from the tap until the reply arrives, and is -1
     * when no delete is pending.
     */
    private int selectedPosition = -1;
        
	public class TimeCtrl{
		long id;
		/**
		 * Index 0 is Sunday and indices 1 to 6 are Monday to Saturday; a '1' marks the day as on.
		 */
		char[] repeatDays;
		String ctrlNo;
		/**
		 * Minutes since midnight, split by /60 and %60 when displayed.
		 */
		long beginTime; 
		long endTime;
		/**
		 * When non-null, the row shows this phone number instead of a time range.
		 */
		String guardianPhone = null;

		TimeCtrl() {}
	}

	public TimeCtrlAdapter(Context context){
		this.context = context;
		dataChanged = false;
	}
	
	@Override
	public int getCount() {
		return items==null?0:items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) { // 创建view

	    // Falls back to the parent's context when the adapter was built with a null context.
	    if (context == null) {
	    	context = parent.getContext();
	    }
		if (null == contentView) 
 	    {
			contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item,null); // 将xml转为View    	        

			ViewHolder viewHolder = new ViewHolder(); // 创建viewHolder对象

			// 通过list_item.xml获取相应组件
			viewHolder.timeText = (TextView)contentView.findViewById(R.id.mTv);
			viewHolder.deleteButton = (Button)contentView.findViewById(R.id.mBtn);

			contentView.setTag(viewHolder); // 通过setTag将 viewHolder与对应的组件关联
 	    }

		TimeCtrl timeCtrlItem = items.get(position);
		ViewHolder vHolder = (ViewHolder)contentView.getTag(); // 通过getTag获取contentView对象中的viewHolder对象
		// Stores the record id rather than the position, and onClick searches items for that id.
		vHolder.deleteButton.setTag(R.id.btn,timeCtrlItem.id);
		vHolder.deleteButton.setText("删除");
		vHolder.deleteButton.setOnClickListener(this);	// 设置按钮的单击事件

		String message;
		if (timeCtrlItem.guardianPhone == null) {
			// For example, begin 510 and end 1080 give "08:30 - 18:00\n".
			message = String.format("%02d:%02d - %02d:%02d\n", timeCtrlItem.beginTime/60,timeCtrlItem.beginTime%60,
					      timeCtrlItem.endTime/60,timeCtrlItem.endTime%60);
			String daysStr[] = {"周一 ","周二 ","周三 ","周四 ","周五 ","周六 ","周日"}; 
			// Monday to Saturday are appended first and Sunday last, so "1000001" yields "周六 周日".
			for (int i = 1; i < 7; i++) {
				if (timeCtrlItem.repeatDays[i] == '1') {
					message += daysStr[i-1];
				}	
			}
			if (timeCtrlItem.repeatDays[0] == '1') {
				message += daysStr[6];
			}
		} else {
			message = new String(timeCtrlItem.guardianPhone);
		}
			
		vHolder.timeText.setText(message);
		vHolder.timeText.setTag(R.id.tv,timeCtrlItem.id);
		vHolder.timeText.setOnClickListener(this);	
				
		return contentView;
	}

	@Override
	public void onClick(View v) {
		int i;
		int totalItems = items.size();
		switch (v.getId()) {
			case R.id.mTv:
				// If no record matches, i ends equal to totalItems and the check below skips the
				// tap.
				long id = (long)v.getTag(R.id.tv);
				TimeCtrl timeCtrlItem = null;

				for (i = 0; i < totalItems; i++) {
					timeCtrlItem = items.get(i);
					if (timeCtrlItem.id == id) {
						break;
					}
				}
				if (i < totalItems) {
				
					Intent intent = new Intent();
					if (curType.equals("guardianPhone")) {
						intent.putExtra("userID",userId);	
						intent.putExtra("NO",  timeCtrlItem.ctrlNo);	
						intent.putExtra("guardianPhone", timeCtrlItem.guardianPhone);
						intent.setClass(context, ModifyPhoneActivity.class);
					} else {
						intent.putExtra("userID",userId);			   
						intent.putExtra("curType",  curType);				
						intent.putExtra("CtrlNO", timeCtrlItem.ctrlNo);
						intent.putExtra("repeat", timeCtrlItem.repeatDays);
						intent.putExtra("beginTime", timeCtrlItem.beginTime);
						intent.putExtra("endTime", timeCtrlItem.endTime);
	
						intent.setClass(context, ModifyTimeCtrlActivity.class);
					}
	                
					((TimeCtrlListActivity)context).startActivityForResult(intent,i);
				}
				break;
		
			case R.id.mBtn:
				// 获取按钮所在行的id
				id = (long)v.getTag(R.id.btn);

				// 查找选中item所在的位置
				for (i = 0; i < totalItems; i++) {
					if (items.get(i).id == id) {
						break;
					}
				}
					
				if (i < totalItems) {
					progressDialog.setMessage("信息发送中...");
					progressDialog.show();
						
					ApiHelper apiHelper = new ApiHelper(context.getApplicationContext());
					ApiHelper.ControlSender sender = apiHelper.new ControlSender();
					// Any curType other than guardianPhone keeps a value other than 3 and so takes
					// the time-control delete path.
					int sendCMD = 1;
					if (curType.equals("disableRingTime")) {
						sendCMD = 1;						
					} 
					if (curType.equals("disablePlayTime")) {
						sendCMD = 2;						
					} 
					if (curType.equals("guardianPhone")) {
						sendCMD = 3; 					
					}
					// Recorded before sending, so the handler knows which row to remove.
					selectedPosition = i;
					if (sendCMD != 3) {
						// Passes 1 so the reply lands in case 1 of the handler; a non-numeric
						// ctrlNo throws NumberFormatException.
						sender.deleteTimeCtrl(context.getString(R.string.website)+"/",this.handler,1,
								 userId,Integer.parseInt(items.get(i).ctrlNo));
					} else {
						sender.deletePhone(context.getString(R.string.website)+"/",this.handler,1,
								userId, Integer.parseInt(items.get(i).ctrlNo));
					}
				}
				break;
				
			default:
				break;
		}
	}
	 Handler handler = new Handler(){

		 @Override
		 public void handleMessage(Message msg){
			 super.handleMessage(msg);
						
			 // The progress dialog is dismissed on both failure and success.
			 progressDialog.dismiss();
			 if (msg.getData().getBoolean("flag") == false){
				 Toast toast = Toast.makeText(context.getApplicationContext(), 
						 "网络故障，检查网络是否打开！", Toast.LENGTH_LONG);
				 toast.setGravity(Gravity.CENTER, 0, 0); // 设置Toast位置为屏幕中央
				 toast.show();		 
					
				 // On failure the list and selectedPosition are left unchanged.
				 return;
			 } else {
				 msg.getData().getString("data");
				 switch(msg.what){
				 case 1:
					 items.remove(selectedPosition);	
					 selectedPosition = -1;
					 dataChanged = true;
					 notifyDataSetChanged();
					 break;
				 default:
					 break;
				 }
			 }
      }
	 };
}
