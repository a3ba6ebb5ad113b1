/*
 * Left-anchored side panel that lists VersionItem entries under a title chosen by a numeric type
 * and reports the tapped entry to a VersionSelectListener. The constructor does all the setup: it
 * sizes the window, picks the title, binds a VersionAdapter over the given list and wires the item
 * and close handlers. A selection reports the type, the position and the item's name. Selecting
 * does not dismiss the dialog; only the close icon does.
 */
package com.selbezo.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.adapter.VersionAdapter;
import com.duowan.groundhog.mctools.activity.item.VersionItem;
import com.selbezo.util.DensityUtil;

import java.util.ArrayList;

public class VersionChooseDialog extends Dialog{

	private Context context;
	
	private ArrayList<VersionItem> versions;
	
	private int type;
	
	private VersionSelectListener listener;
	
	public VersionChooseDialog(Context context, int theme,ArrayList<VersionItem> versions,int type) {
       super(context,theme);
       setContentView(R.layout.dialog_check_version);
       setCancelable(true);
       setCanceledOnTouchOutside(true);
       this.context = context;
       this.versions = versions;
       this.type = type;
       android.view.WindowManager.LayoutParams layout=getWindow().getAttributes();
       layout.gravity = Gravity.LEFT;
       // The panel takes 60 percent of the screen width, truncated to an int. For example, a
       // 1080px-wide screen gives 648.
       layout.width = (int)(DensityUtil.getScreenWidth(context) * 0.6);
       layout.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
       layout.windowAnimations = R.style.res_version_dialog;
       getWindow().setAttributes(layout);
       
       TextView titleView = (TextView)findViewById(android.support.v4.R.id.title);
       // Types 1 to 7 each choose a title string. Any other type keeps the title from the layout.
       switch(type)
       {
       	case 1:
       		  titleView.setText(context.getResources().getString(R.string.version_choose));
       		  break;
       	case 2:
       		  titleView.setText(context.getResources().getString(R.string.version_rank_choose));
	  		  break;
       	case 3:
       		   titleView.setText(context.getResources().getString(R.string.version_video_choose));
	  		  break;
       	case 4:
       		  titleView.setText(context.getResources().getString(R.string.version_clarity_choose));
	  		  break;
       	case 5:
       		  titleView.setText(context.getResources().getString(R.string.version_label_choose));
	  		  break;
       	case 6:
       		  titleView.setText(context.getResources().getString(R.string.version_label_seed));
	  		  break;
       	case 7:
      		  titleView.setText(context.getResources().getString(R.string.version_label_mod));
	  		  break;
	  		  
       }
       ListView userList = (ListView) findViewById(R.id.listview);
       VersionAdapter versionAdapter = new VersionAdapter(context,versions);
       userList.setAdapter(versionAdapter);
       
       // Captured so the anonymous listeners below can reach this dialog's fields and dismiss it.
       final VersionChooseDialog dialog = this;
       userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// Taps made before a listener is set are ignored.
			if(listener != null)
			{
				// pos indexes the same versions list that the adapter shows, which is how the
				// tapped row's name is looked up.
				listener.onVersionSelected(dialog.type,pos,dialog.versions.get(pos).name);
			}
		}
       });
       ImageView closeView = (ImageView) findViewById(R.id.close);
       closeView.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		   dialog.dismiss();		
		}
       });	
	}
	
	public void setOnVersionSelectedListener(VersionSelectListener listener)
	{
		this.listener = listener;
	}
	
	public interface VersionSelectListener{
	   public void onVersionSelected(int type,int pos,String versionName);
	  }
}
