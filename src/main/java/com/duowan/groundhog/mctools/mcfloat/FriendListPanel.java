/*
 * Fills a friend list inside a given root view with the players the runtime reports. It puts the
 * local player's id first and the others after it, each row showing a horizontal distance and a
 * teleport button. refreshList rebuilds playerIds from the runtime and notifies the adapter, which
 * reads that list and a cache of player names on every getView. Pressing a row's button checks
 * again that the player is still present. It may then enforce a distance limit of 125, and finally
 * moves the local player to that player's coordinates.
 */
package com.duowan.groundhog.mctools.mcfloat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.pesdk.mcfloat.func.DtContextHelper;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendListPanel {
	private TextView titleView;
	private ListView listView;
	private LinearLayout removeLayout;
	private TextView noRemoteText;
	private Context context;
	private FriendAdapter adapter;
	/**
	 * Null until the first refreshList that finds more than one player; the adapter treats null as
	 * an empty list.
	 */
	private List<Long> playerIds;
	/**
	 * Last non-blank name seen for each id, used when the runtime returns a blank name for a
	 * player.
	 */
	private Map<Long, String> playerNames = new HashMap<Long, String>();
	private View rootView;
	private LauncherRuntime runtime;
	private int maxCount;
	/**
	 * When true, the title shows count/maxCount and the teleport distance limit is skipped.
	 */
	private boolean showCapacity;

	public FriendListPanel(Context context, View rootView, boolean showCapacity, LauncherRuntime runtime) {
		this.context = context;
		this.rootView = rootView;
		this.runtime = runtime;
		this.showCapacity = showCapacity;
		initViews();
	}

	public void initViews() {
		titleView = (TextView) rootView.findViewById(R.id.title);
		listView = (ListView) rootView.findViewById(R.id.friendlv);
		removeLayout = (LinearLayout) rootView.findViewById(R.id.removely);
		noRemoteText = (TextView) rootView.findViewById(R.id.no_remote_txt);
		adapter = new FriendAdapter();
		listView.setAdapter(adapter);
		
		// Touches that reach the root itself are consumed here and go no further up the view
		// hierarchy.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		maxCount = SettingsStore.getFloatMaxConnection(context);
	}
	
	public void refreshList(){
		List<Long> playerList = runtime.getPlayerIds();
		// One id or none means at most the local player, so the panel shows the no-remote text,
		// and playerIds keeps its old content.
		if (playerList == null || playerList.size() <= 1) {
			removeLayout.setVisibility(View.GONE);
			noRemoteText.setVisibility(View.VISIBLE);
			return;
		}
		else{
			// Stays 0 if the local id isn't in the list; in that case 0 is what gets put first.
			Long playerId = (long) 0;
			for (int x = 0; x < playerList.size(); x++) {
				if (playerList.get(x) == DtContextHelper.levelContext.playerId) {
					// The argument is a Long, so List.remove(Object) drops that element rather
					// than an index, and the addAll below won't add the local player twice.
					playerList.remove(playerId = playerList.get(x));
					break;
				}
			}
			if (playerIds == null) {
				playerIds = new ArrayList<Long>();
			}
			playerIds.clear();
			// E.g. the runtime returns [7, 3, 9] and the local id is 3: playerIds becomes [3, 7,
			// 9].
			playerIds.add(0, playerId);
			playerIds.addAll(playerList);
			removeLayout.setVisibility(View.VISIBLE);
			noRemoteText.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			if(McInstallInfoUtil.isNewerThan14()){
				// Only on versions newer than 14; e.g. three ids with maxCount 8 give "3/8" when
				// showCapacity is set, otherwise "3".
				String infoString = String.valueOf(playerIds.size());
				if(showCapacity){
					infoString = playerIds.size()+"/"+maxCount;
				}
				titleView.setText(String.format(context.getResources().getString(R.string.mcfloat_friend_home_count),infoString));
			}
		}
	}

	class FriendAdapter extends BaseAdapter {

		/**
		 * Distance on the x–z plane only (location indices 0 and 2), so height is ignored and the
		 * result is truncated; e.g. dx 3 and dz 4 give 5.
		 */
		public int getDistance(long playerId) {
			Float locx1 = runtime.getRemotePlayerLoc(playerId, 0);
			Float locz1 = runtime.getRemotePlayerLoc(playerId, 2);
			Float locx2 = runtime.getRemotePlayerLoc(DtContextHelper.levelContext.playerId, 0);
			Float locz2 = runtime.getRemotePlayerLoc(DtContextHelper.levelContext.playerId, 2);
			return (int) Math.sqrt(Math.abs(locx2 - locx1) * Math.abs(locx2 - locx1) + Math.abs(locz2 - locz1)
					* Math.abs(locz2 - locz1));
		}

		public Long getPlayerIdAt(int position) {
			return playerIds == null ? 0L : playerIds.get(position).longValue();
		}

		@Override
		public int getCount() {
			return playerIds == null ? 0 : playerIds.size();
		}

		@Override
		public Object getItem(int position) {
			return getPlayerIdAt(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// New rows inflate the layout and keep their views in a ViewHolder tag; recycled rows
			// reuse it.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.float_friend_item_list, null);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.nicknameView = (TextView) convertView.findViewById(R.id.nickname);
				holder.transferButton = (Button) convertView.findViewById(R.id.transfer_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Long playerId = getPlayerIdAt(position);
			String name = runtime.getPlayerName(playerId);
			// Made visible on every bind, because a recycled row may have hidden it for the local
			// player.
			holder.transferButton.setVisibility(View.VISIBLE);

			// The name comes from the runtime, then from the cache, and finally from the id
			// itself.
			if (StringUtil.isBlank(name)) {
				name = playerNames.get(playerId);
			}
			else{
				playerNames.put(playerId, name);
			}
			if (StringUtil.isBlank(name)) {
				name = String.valueOf(playerId);
			} else {
				// The local player's row gets a suffix and no teleport button.
				if (playerId == DtContextHelper.levelContext.playerId) {
					name = name + "(自己)";
					holder.transferButton.setVisibility(View.GONE);
				} else {
					playerNames.put(playerId, name);
				}
			}
			
			holder.nicknameView.setVisibility(View.VISIBLE);
			holder.nicknameView.setText("距离:" + getDistance(playerId));
			holder.nameView.setText(name);
			holder.transferButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						StatisticsUtil.onEvent(context, "float_friend_tracking", (Map) null);
						// The presence check depends on the game version: on V5 a blank name means
						// the player left, newer than 15 checks the id list, and other versions
						// skip the check.
						if (McInstallInfoUtil.isV5()) {
							String name = runtime.getPlayerName(playerId);
							if(StringUtil.isBlank(name)){
								ToastUtil.showToast(context.getApplicationContext(), R.string.mcfloat_friend_tips_not_exists);
								refreshList();
								return;
							}						
						} else if(McInstallInfoUtil.isNewerThan15()) {
							List<Long> playerList = runtime.getPlayerIds();
							if(!playerList.contains(playerId)){
								ToastUtil.showToast(context.getApplicationContext(), R.string.mcfloat_friend_tips_not_exists);
								refreshList();
								return;
							}
						}

						// E.g. at distance 130 the toast shows and nothing moves, while at 125 the
						// move goes ahead.
						if (!showCapacity && getDistance(playerId) > 125) {
							ToastUtil.showToast(context.getApplicationContext(), R.string.mcfloat_friend_tips_fast);
							refreshList();
							return;
						}
						// All three coordinates of the target, including height at index 1, are
						// copied onto the local player.
						float x = runtime.getRemotePlayerLoc(playerId, 0);
						float y = runtime.getRemotePlayerLoc(playerId, 1);
						float z = runtime.getRemotePlayerLoc(playerId, 2);
						runtime.setRemotePlayerPos(DtContextHelper.levelContext.playerId, Float.valueOf(x),
								Float.valueOf(y), Float.valueOf(z));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView nameView;
			TextView nicknameView;
			Button transferButton;
		}

	}
}
