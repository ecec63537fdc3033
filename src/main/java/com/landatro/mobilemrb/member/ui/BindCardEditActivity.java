/*
 * Shows a patient's bound medical cards and lets the user delete one, after a long press and a
 * confirmation dialog, or add one through BindCardActivity. The experience_flag extra switches
 * between two modes: experience mode gives the adapter the whole patient and blocks adding and
 * deleting, while normal mode feeds the adapter the patient's card list. In normal mode the cards
 * field is the same list object as the patient's, so a removal after a successful server delete
 * also changes the Patient returned on back. A result from the add screen replaces both patient
 * and cards, so later deletes use the new list.
 */
package com.landatro.mobilemrb.member.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.landatro.mobilemrb.MainApplication;
import com.landatro.mobilemrb.R;
import com.landatro.mobilemrb.common.base.BaseActivity;
import com.landatro.mobilemrb.common.entry.Patient;
import com.landatro.mobilemrb.common.http.ApiClient;
import com.landatro.mobilemrb.common.http.ResponseCallback;
import com.landatro.mobilemrb.common.http.UrlBuilder;
import com.landatro.mobilemrb.common.utils.AttentionHelper;
import com.landatro.mobilemrb.utils.DeviceInfoUtil;
import com.landatro.mobilemrb.utils.ToastUtils;
import com.landatro.mobilemrb.common.view.TitleBarView;
import com.landatro.mobilemrb.common.http.BaseEntry;
import com.landatro.mobilemrb.common.vo.ResultCard;
import com.landatro.mobilemrb.member.adapter.BindCardAdapter;

import java.util.List;

/**
 * 家庭健康卡 编辑状态 医疗卡列表 -- 列表ListView
 */

public class BindCardEditActivity extends BaseActivity implements View.OnClickListener {

    private TitleBarView titleBar;
    private ListView cardListView;

    private BindCardAdapter cardAdapter;
    private Patient patient;
    private int selectedPosition;
    /**
     * In normal mode this is patient.getCards() itself; it stays null in experience mode, where
     * every delete path checks experienceMode before touching it.
     */
    private List<ResultCard> cards;
    //experienceFlag是否体验模式
    private boolean experienceMode = false;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_home_bindcard_edit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode must be read before setupData, which picks the loading path from it.
        experienceMode = getIntent().getBooleanExtra("experience_flag",false);
        patient = (Patient) getIntent().getSerializableExtra("patient");
        initViews();
        setupData();
        setListeners();
    }

    @Override
    public void initWidget() {

    }

    private void initViews() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        cardListView = (ListView) findViewById(R.id.lv_cardlist);
    }

    private void setupData() {
        titleBar.setTitleText("医疗卡");
        titleBar.setBtnLeft(R.drawable.nav_back);
        titleBar.setBtnRight(R.drawable.nav_add);

        cardAdapter = new BindCardAdapter(context);
        cardListView.setAdapter(cardAdapter);

        //体验模式与正常模式分别加载卡片
        if(experienceMode) {
            cardAdapter.setPatient(patient);
        } else {
            cards = patient.getCards();
            cardAdapter.setCards(patient.getPid(), cards);
        }
    }

    private void setListeners() {
        titleBar.getBtnLeft().setOnClickListener(this);
        titleBar.getBtnRight().setOnClickListener(this);
        //长按每张卡显示弹窗
        cardListView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view,
                                           int position, long id) {
                // Returning true consumes the long press, so no ordinary item click follows it.
                showItemMenu(position);
                return true;
            }
        });
    }

    private void showItemMenu(final int position) {
        // A 50 ms vibration gives feedback for the long press before the popup opens.
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(50);
        //获得布局文件中的布局
        final View contentView = LayoutInflater.from(this).inflate(R.layout.popupwindow_view, null);
        //隐藏不需要的布局元素
        contentView.findViewById(R.id.ll_top).setVisibility(View.GONE);
        contentView.findViewById(R.id.ll_mark).setVisibility(View.GONE);
        int w = DeviceInfoUtil.getScreenWidth(this);
        int h = DeviceInfoUtil.getScreenHeight(this);
        //创建弹出窗口，最后两个参数表示：窗口的宽、窗口的高
        final PopupWindow mPopupWindow = new PopupWindow(contentView, w, h);
        //可触摸
        mPopupWindow.setTouchable(true);
        //点击外部时退出弹出窗口
        mPopupWindow.setOutsideTouchable(true);
//设置背景为空
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
//居中显示弹出窗口
        mPopupWindow.showAtLocation(cardListView, Gravity.CENTER, 0, 0);
//点击弹出窗口的外部关闭弹出窗口
        if (Build.VERSION.SDK_INT >= 19) {
            contentView.findViewById(R.id.root_view).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mPopupWindow.dismiss();
                    return false;
                }
            });
        }
        contentView.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup closes before the check, so it is gone in both modes.
                mPopupWindow.dismiss();
                //体验模式不能删除就诊卡信息
                if (experienceMode) {
                    ToastUtils.showToast(R.string.experience_str);
                } else {
                    new AlertDialog.Builder(context).setTitle("删除")
                            .setMessage("确定要删除该就诊卡吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Uses the list position captured at long-press time.
                                    deleteCard(position);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        });
    }

    /**
     * 服务器删除就诊卡
     *
     * @param position 选中卡的数组中的位置
     */
    private void deleteCard(final int position) {
        if (experienceMode) {
            ToastUtils.showToast("您正处于体验模式，请登录后再进行此操作");
        } else {
            String userId = MainApplication.getCurrentUserId();
            final String pid = patient.getPid();
            // Looks up the card by position at confirmation time; if the user, pid or card id is
            // empty, it returns without a message.
            final String cardId = cards.get(position).getCardId();
            if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(pid) ||
                    TextUtils.isEmpty(cardId)) {
                return;
            }
            // The three values are sent as query parameters of the built URL, and the callback is
            // created with "utf-8".
            ApiClient.request(UrlBuilder.build("/app/patient/delete_band_card",
                    new String[]{"userId", "pid", "cardId"}, new String[]{userId, pid, cardId}),
                    new ResponseCallback("utf-8") {
                        @Override
                        public void handleResponse(BaseEntry baseEntry) {
                            if (baseEntry.getErrCode() == 0) {
                                // Removes the card by cardId rather than by position, and only the
                                // first match; a nonzero error code leaves the list unchanged with
                                // no message.
                                for (int i = 0; i < cards.size(); i++) {
                                    if (cardId.equals(cards.get(i).getCardId())) {
                                        cards.remove(i);
                                        break;
                                    }
                                }
                                cardAdapter.notifyDataSetChanged();
                                // After the local removal the adapter is refreshed and
                                // AttentionHelper.refresh is called with the patient pid.
                                AttentionHelper.refresh(pid);
                            }
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_btn_left:
                // Returns the patient, including any deletions, with result code 4118.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("patient", patient);
                setResult(4118, resultIntent);
                finish();
                break;
            case R.id.title_btn_right:
                if (experienceMode) {
                    ToastUtils.showToast("您正处于体验模式，请登录后再进行此操作");
                } else {
                    // Opens the bind screen with request code 4119; that screen returns the
                    // updated patient in its "patient" extra.
                    Intent intent = new Intent(context, BindCardActivity.class);
                    intent.putExtra("patient", patient);
                    startActivityForResult(intent,
                            4119);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any result that carries an intent is accepted, whatever the result code.
        if (requestCode == 4119
                && intent != null) {

            Patient patient = (Patient) intent.getSerializableExtra("patient");
            cardAdapter.setCards(patient.getPid(), patient.getCards());
            this.patient = patient;
            // cards is re-pointed at the new patient's list so that deleteCard works on the same
            // list that was returned.
            cards = patient.getCards();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Item id 1 here is the id that onContextItemSelected handles as delete.
        menu.add(0, 1, 0, "删除");

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                new AlertDialog.Builder(context).setTitle("删除").setMessage("确定要删除该就诊卡吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes the card at selectedPosition after the user confirms.
                                deleteCard(selectedPosition);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                break;
            default:
                break;
        }

        return super.onContextItemSelected(item);
    }
}
