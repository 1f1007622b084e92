/*
 * Builds the sign-up screen for one travel item passed in the launching intent. It shows the
 * item's periods as radio buttons and lets the user either tick attendees from saved contacts or
 * set a head count. It asks the server for a price whenever the selection changes, then submits
 * the order. init fills the views that findViews binds and fires the first price request, and
 * setListeners wires the buttons; both read those view fields, so findViews has to run before
 * either. The shared selection state is mCurSkuInfo, mPersonNum and mCurSignUpList, and each
 * change to it goes through setTotalAndButtonStatus into getAmount, whose reply fills mTotalPrice,
 * mOriginalAmount and mDiscountInfo that takeOrder later reads.
 */
package cn.pelbeno.sahuan.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelbeno.sahuan.ConfigManager;
import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.model.ContactInfo;
import cn.pelbeno.sahuan.model.DiscountInfo;
import cn.pelbeno.sahuan.model.OrderInfo;
import cn.pelbeno.sahuan.model.ResultInfo;
import cn.pelbeno.sahuan.model.ServiceInfo;
import cn.pelbeno.sahuan.model.SkuInfo;
import cn.pelbeno.sahuan.model.TravelInfo;
import cn.pelbeno.sahuan.model.User;
import cn.pelbeno.sahuan.request.ContentListener;
import cn.pelbeno.sahuan.util.TazuPublicFunction;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 下单页面
 */
public class OrderCommitActivity extends BaseActivity
{
    /**
     * Back button; its click finishes the activity, which is also what the system back key does
     * once the add-contact panel is closed.
     */
    private ImageButton vBack = null;

    /**
     * Call button; dials the publisher's mobile taken from mTravelInfo, or shows a toast when that
     * mobile is empty.
     */
    private ImageButton vCall = null;

    /** 服务信息 */
    private TravelInfo mTravelInfo = null;

    /** 服务名称 */
    private TextView vTravelName = null;

    /** 联系人 */
    private EditText vEditLianxiren = null;

    /** 联系方式 */
    private EditText vEditMobile = null;

    /** 提交按钮 */
    private Button vCommit = null;

    /** 参加活动期数： */
    private RadioGroup vTravelPeriodslayout = null;

    /** 参加人 */
    private LinearLayout vPersonBigLayout = null;

    /**
     * Holds one CheckBox per contact, filled by getContactList and by a successful save in the
     * add-contact panel; it is made visible when a box is added to it.
     */
    private LinearLayout vPersonLayout = null;

    /** 活动报名人数 */
    private LinearLayout vPersonNumLayout = null;

    /** 人员减掉 */
    private TextView vPersonMinus = null;

    /** 人员增加 */
    private TextView vPersonAdd = null;

    /** 人员数量 */
    private TextView vPersonCount = null;

    /** 本次消费 */
    private TextView vTotalAmount = null;

    /** 原价 */
    private LinearLayout vOriginalLayout;

    /**
     * Shows mOriginalAmount with a currency sign; it is only visible, inside vOriginalLayout, when
     * getAmount reports a discount above 0.
     */
    private TextView vOrderOriginal;

    /**
     * Row holding the discount name and amount; getAmount and setTotalAndButtonStatus show and
     * hide it together with vOriginalLayout.
     */
    private LinearLayout vDiscountLayout;

    /** 优惠名称 */
    private TextView vDiscountName;

    /** 优惠金额 */
    private TextView vDiscountAmount;

    /** 备注 */
    private EditText vRemark = null;

    /** 添加成员 */
    private Button vAddPerson = null;

    /** 添加布局 */
    private RelativeLayout vAddPersonLayout = null;

    /** 添加成员 */
    private LinearLayout vAddPersonBackground = null;

    /** 添加按钮 */
    private Button vAdd = null;

    /** 取消按钮 */
    private Button vCancel = null;

    /** 订单总价格 */
    private float mTotalPrice = 0;

    /** 报名人数 */
    private int mPersonNum = 0;

    /** 最大报名人数 */
    private static final int MAX_PERSON = 10;

    /** 当前选择的套餐 */
    private SkuInfo mCurSkuInfo = null;

    /** 当前选择与会人员 */
    private List<ContactInfo> mCurSignUpList = null;

    /** 与会员列表 */
    private List<ContactInfo> mContactList = null;

    /** 优惠信息 */
    private DiscountInfo mDiscountInfo;

    /** 原价 */
    private String mOriginalAmount;
    
    public OrderCommitActivity()
    {
        // Hands the layout resource to BaseActivity; every view field here stays null until
        // findViews assigns it.
        super(R.layout.activity_ordercommit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds every view field by id in one place; init, setListeners and the helper methods all use
     * these fields without null checks, so they fail if this has not run first.
     */
    @Override
    protected void findViews()
    {
        vBack = (ImageButton)findViewById(R.id.back);
        vCall = (ImageButton)findViewById(R.id.call);
        vEditLianxiren = (EditText)findViewById(R.id.edit_lianxiren);
        vEditMobile = (EditText)findViewById(R.id.edit_mobile);
        vTravelName = (TextView)findViewById(R.id.travel_name);
        vTravelPeriodslayout = (RadioGroup)findViewById(R.id.travelPeriods_layout);
        vPersonBigLayout = (LinearLayout)findViewById(R.id.person_layout);
        vPersonLayout = (LinearLayout)findViewById(R.id.enrollperson_layout);
        vPersonNumLayout = (LinearLayout)findViewById(R.id.personnum_layout);
        vPersonMinus = (TextView)findViewById(R.id.person_minus);
        vPersonAdd = (TextView)findViewById(R.id.person_add);
        vPersonCount = (TextView)findViewById(R.id.person_count);
        vTotalAmount = (TextView)findViewById(R.id.order_amount);
        vOriginalLayout = (LinearLayout)findViewById(R.id.original_layout);
        vOrderOriginal = (TextView)findViewById(R.id.order_original);
        vDiscountLayout = (LinearLayout)findViewById(R.id.discount_layout);
        vDiscountName = (TextView)findViewById(R.id.discount_name);
        vDiscountAmount = (TextView)findViewById(R.id.discount_amount);
        vCommit = (Button)findViewById(R.id.take_order);
        vRemark = (EditText)findViewById(R.id.order_content);
        vAddPerson = (Button)findViewById(R.id.add_person);
        vAddPersonLayout = (RelativeLayout)findViewById(R.id.addPersonLayout);
        vAddPersonBackground = (LinearLayout)findViewById(R.id.addPersonBackground);
        vAdd = (Button)findViewById(R.id.add);
        vCancel = (Button)findViewById(R.id.cancel);
    }

    /**
     * Reads the TravelInfo from the "travelInfo" extra and closes the page when it is missing.
     * Otherwise it builds the period buttons, chooses between contact mode and head-count mode
     * from isNeedContact, prefills the phone field from the saved user, requests the first price
     * and starts loading the saved contacts asynchronously.
     */
    @Override
    protected void init()
    {
        // 获取传过来的值
        Intent intent = getIntent();
        // Without the extra, mTravelInfo stays null and init drops through to finish at the end.
        if (intent != null && intent.hasExtra("travelInfo"))
        {
            mTravelInfo = (TravelInfo)intent.getSerializableExtra("travelInfo");
        }

        if (mTravelInfo != null)
        {
            // 期数列表
            List<SkuInfo> skuList = mTravelInfo.getSkuList();
            // A null or empty period list hides the group; with no period ever chosen mCurSkuInfo
            // stays null, so no price is requested and takeOrder answers with the period prompt.
            if (skuList != null && skuList.size() > 0)
            {
                // 期数，只有一期时自动选中
                vTravelPeriodslayout.setVisibility(View.VISIBLE);
                // Buttons are added in list order and null entries are skipped, so the group can
                // hold fewer buttons than the list has entries.
                for (int i = 0; i < skuList.size(); i++)
                {
                    SkuInfo info = skuList.get(i);
                    if (info != null)
                    {
                        RadioButton radioButton;
                        // 是否选中
                        if (i == 0 && skuList.size() == 1)
                        {
                            // Only a list with exactly one entry gets a pre-selected button;
                            // getRadioButtonView then sets mCurSkuInfo and tries a price request
                            // itself instead of relying on the group's change listener.
                            radioButton = getRadioButtonView(info, true);
                        }
                        else
                        {
                            radioButton = getRadioButtonView(info, false);
                        }
                        vTravelPeriodslayout.addView(radioButton);
                    }
                }
            }
            else
            {
                vTravelPeriodslayout.setVisibility(View.GONE);
            }

            // 服务名称
            vTravelName.setText(mTravelInfo.getTravelName());
           
            // 是否需要填写联系人
            if (mTravelInfo.isNeedContact())
            {
                // In contact mode the head count stays 0 and the counter row is hidden; getAmount
                // and the order then send 0 as the count and take the attendees from
                // mCurSignUpList.
                mPersonNum = 0;
                vPersonNumLayout.setVisibility(View.GONE);
                vPersonBigLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                // Head-count mode starts at one person, the lowest value the minus button allows.
                mPersonNum = 1;
                vPersonNumLayout.setVisibility(View.VISIBLE);
                vPersonBigLayout.setVisibility(View.GONE);
            }
            
            // This is the call that can fetch the first price: during the period loop above
            // mPersonNum was still 0 and no attendee was ticked, so that earlier call only blanked
            // the totals. Example: one period and head-count mode give mPersonNum 1 and
            // mCurSkuInfo set, so getAmount runs now; in contact mode the price only comes once
            // getContactList auto-ticks a single contact or the user ticks one.
            setTotalAndButtonStatus();

            // 联系手机
            User user = ConfigManager.getUser();
            // The phone field is prefilled only when a saved user exists; the contact name field
            // is left for the user to type.
            if (user != null)
            {
                vEditMobile.setText(user.getMobile());
            }

            // 默认数量
            vPersonCount.setText(mPersonNum + "");

            // 获取常用联系人
            getContactList();

            setTitle("立即报名");
        }
        else
        {
            // Nothing on the page works without a TravelInfo, so the activity closes right away.
            finish();
        }
    }

    /**
     * Registers every click handler; each handler that changes the period, the head count or the
     * attendee list ends by calling setTotalAndButtonStatus so the shown price follows the
     * selection.
     */
    @Override
    protected void setListeners()
    {
        // 返回
        vBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // 拨打电话
        vCall.setOnClickListener(new View.OnClickListener()
        {
            // Reads the publisher's mobile at click time; an empty value gives a toast instead of
            // a dial attempt.
            @Override
            public void onClick(View v)
            {
                // 发布者手机号码
                String mobile = mTravelInfo.getPublisher().getMobile();
                if (StringUtil.isEmpty(mobile))
                {
                    UIUtil.showShortMessage("很抱歉，TA没有留下联系方式");
                }
                else
                {
                    // 拨打电话
                    TazuPublicFunction.call(getApplicationContext(), mobile);
                }
            }
        });

        // 添加成员
        vAdd.setOnClickListener(new View.OnClickListener()
        {
            // Checks the panel's fields in the order name, mobile, ID card, focusing the first bad
            // one and stopping there. Only when all three pass is the contact saved through
            // MainManager.setContact with null as its first argument, and on success it appears as
            // an already ticked attendee.
            @Override
            public void onClick(View v)
            {
                // 姓名
                final EditText vName = (EditText)vAddPersonBackground.findViewById(R.id.name);
                final String name = vName.getText().toString();
                if (StringUtil.isEmpty(name))
                {
                    Toast.makeText(getApplicationContext(), "请输入姓名", Toast.LENGTH_SHORT).show();
                    vName.requestFocus();
                    return;
                }

                // 联系电话
                final EditText vMobile = (EditText)vAddPersonBackground.findViewById(R.id.phone);
                final String mobile = vMobile.getText().toString();
                // The mobile must be non-empty and at least 11 characters long; ten digits are
                // rejected, while any value of 11 or more characters passes with no further format
                // check.
                if (StringUtil.isEmpty(mobile) || mobile.length() < 11)
                {
                    Toast.makeText(getApplicationContext(), "请输入手机号", Toast.LENGTH_SHORT).show();
                    vMobile.requestFocus();
                    return;
                }

                // 证件号码
                final EditText vIdCard = (EditText)vAddPersonBackground.findViewById(R.id.idCard);
                final String idCard = vIdCard.getText().toString();
                if (StringUtil.isEmpty(idCard))
                {
                    Toast.makeText(getApplicationContext(), "请输入有效证件号", Toast.LENGTH_SHORT).show();
                    vIdCard.requestFocus();
                    return;
                }

                // 添加联系人
                MainManager.instance().setContact(null, name, mobile, idCard,
                    new ContentListener<ResultInfo<ContactInfo>>()
                    {
                        // Each request keeps its own dialog so onSuccess and onError dismiss
                        // exactly the one that onPreExecute showed.
                        private ProgressDialog mProgressDialog = null;

                        @Override
                        public void onPreExecute()
                        {
                            mProgressDialog =
                                UIUtil.getLoadingDialog(OrderCommitActivity.this, "数据提交中...");
                            mProgressDialog.show();
                        }

                        @Override
                        public void onSuccess(ResultInfo<ContactInfo> result)
                        {
                            if (mProgressDialog != null)
                            {
                                mProgressDialog.dismiss();
                            }

                            if (result != null)
                            {
                                // The typed name, mobile and ID card are written onto the returned
                                // ContactInfo, so the checkbox label and the attendee later sent
                                // with the order carry what the user entered.
                                ContactInfo contactInfo = result.getInfo();
                                contactInfo.setName(name);
                                contactInfo.setMobile(mobile);
                                contactInfo.setCard(idCard);
                                // Passing true puts the new contact straight into mCurSignUpList
                                // and triggers a new price request.
                                CheckBox checkBox = getCheckBoxView(contactInfo, true);
                                vPersonLayout.setVisibility(View.VISIBLE);
                                vPersonLayout.addView(checkBox);
                                // Closing the panel and clearing its three fields means the next
                                // opening starts with an empty form.
                                showOrHideAddPersonLayout();
                                vName.setText("");
                                vMobile.setText("");
                                vIdCard.setText("");
                            }
                        }

                        @Override
                        public void onError(String code, String msg)
                        {
                            if (mProgressDialog != null)
                            {
                                mProgressDialog.dismiss();
                            }
                            // The server's message is shown as it comes; the panel stays open with
                            // its input so the user can correct it and retry.
                            UIUtil.showShortMessage(msg);
                        }
                    });
            }
        });

        // 取消
        vCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel only closes the panel; whatever was typed stays in the fields for the
                // next opening.
                showOrHideAddPersonLayout();
            }
        });

        // 添加联系人
        vAddPerson.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The same toggle opens the panel when it is hidden.
                showOrHideAddPersonLayout();
            }
        });

        // 拦截点击，避免点到外层布局
        vAddPersonBackground.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });

        // 添加联系人背景
        vAddPersonLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap on the area around the form closes the panel; taps inside the form stop at
                // vAddPersonBackground's empty handler and never reach this one.
                showOrHideAddPersonLayout();
            }
        });

        // 减少参与人数
        vPersonMinus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The lower bound is 1: at 1 the tap is ignored, so head-count mode never drops to
                // 0 by tapping.
                if (mPersonNum > 1)
                {
                    mPersonNum--;
                    vPersonCount.setText(mPersonNum + "");
                    setTotalAndButtonStatus();
                }
            }
        });

        // 长按减少参与人数
        vPersonMinus.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // A long press jumps straight back to 1. Returning false leaves the event
                // unconsumed, so the ordinary click may follow, but at 1 that click changes
                // nothing.
                mPersonNum = 1;
                vPersonCount.setText(mPersonNum + "");
                setTotalAndButtonStatus();
                return false;
            }
        });

        // 增加参与人数
        vPersonAdd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The upper bound is MAX_PERSON: from 9 a tap gives 10, and further taps are
                // ignored without a message.
                if (mPersonNum < MAX_PERSON)
                {
                    mPersonNum++;
                    vPersonCount.setText(mPersonNum + "");
                    setTotalAndButtonStatus();
                }
            }
        });

        // 选择期数
        vTravelPeriodslayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // The period is read back from the button's tag, which getRadioButtonView sets to
                // its SkuInfo. When the check is cleared checkedId is -1, findViewById returns
                // null and mCurSkuInfo keeps its old value.
                RadioButton radioButton = (RadioButton)group.findViewById(checkedId);
                if (radioButton != null)
                {
                    mCurSkuInfo = (SkuInfo)radioButton.getTag();
                    setTotalAndButtonStatus();
                }
            }
        });

        // 立即报名
        vCommit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 先判断用户是否已经绑定手机号码
                User user = ConfigManager.getUser();
                // Only a saved user with an empty mobile is sent to BindingMobileActivity, and no
                // order is placed; with no saved user at all the flow goes on to takeOrder.
                if (user != null)
                {
                    String mobile = user.getMobile();

                    // 还没有绑定手机号码，去绑定
                    if (StringUtil.isEmpty(mobile))
                    {
                        Intent intent =
                            new Intent(getApplicationContext(), BindingMobileActivity.class);
                        startActivity(intent);
                        return;
                    }
                }

                // The remark is read once here and passed unchanged to either the pay page or the
                // order request.
                String remark = vRemark.getText().toString();
                takeOrder(remark);
            }
        });
    }

    /**
     * Repeats getAmount's checks in the same order and, in head-count mode only, also requires the
     * contact name and mobile fields; contact mode needs just a non-empty attendee list. The
     * branch below is chosen from the price stored by the last getAmount reply, not from a fresh
     * request.
     */
    private void takeOrder(String remark)
    {
        if (mTravelInfo == null)
        {
            // Without a TravelInfo the order cannot be built, so the toast is followed by closing
            // the page.
            UIUtil.showShortMessage("提交失败");
            finish();
        }
        else if (mCurSkuInfo == null)
        {
            UIUtil.showShortMessage("请选择活动期数");
        }
        else
        {
            // 常用联系人
            String name = vEditLianxiren.getText().toString();
            // 常用手机
            String mobile = vEditMobile.getText().toString();

            // 需要选择成员
            if (mTravelInfo.isNeedContact())
            {
                // 成员列表
                if (mCurSignUpList == null || mCurSignUpList.size() == 0)
                {
                    UIUtil.showShortMessage("请选择成员");
                    return;
                }
            }
            else
            {
                // 参加活动人数
                if (mPersonNum <= 0)
                {
                    UIUtil.showShortMessage("最起码一个人参加");
                    return;
                }

                // 常用联系人
                if (StringUtil.isEmpty(name))
                {
                    // Name and mobile are only enforced in head-count mode; in contact mode they
                    // are sent exactly as typed, even when empty.
                    UIUtil.showShortMessage("请填写联系人姓名");
                    vEditLianxiren.requestFocus();
                    return;
                }

                // 常用手机号码
                if (StringUtil.isEmpty(mobile))
                {
                    UIUtil.showShortMessage("请填写联系方式");
                    vEditMobile.requestFocus();
                    return;
                }
            }

            // mTotalPrice holds the last getAmount result, 0 at the start and after a failed one.
            // With a positive price every order detail goes to the pay page and this page stays
            // open. Otherwise the order is placed here first.
            if (mTotalPrice > 0)
            {
                // 需付款
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), PayActivity.class);
                // The amount travels as a string made from the float, so 199.0f becomes "199.0";
                // the original price is passed as the raw server string stored by getAmount.
                intent.putExtra("amount", mTotalPrice + "");
                intent.putExtra("Original", mOriginalAmount);
                // mDiscountInfo is the object built from the same price reply as mTotalPrice, so
                // the amount and the discount handed over belong together.
                intent.putExtra("Discount", mDiscountInfo);
                // 服务信息
                intent.putExtra("travelInfo", mTravelInfo);
                // 当前选择是第几期活动
                intent.putExtra("sku", mCurSkuInfo);
                // 常用联系人
                intent.putExtra("ContactName", name);
                // 常用手机号码
                intent.putExtra("mobile", mobile);
                // 参加人数
                intent.putExtra("index", mPersonNum);
                // 备注
                intent.putExtra("content", remark);
                // 来源
                intent.putExtra("from", 1);
                // 成员列表和当前页面交给支付页
                TazuApplication.mHashMap.put("list", mCurSignUpList);
                TazuApplication.mHashMap.put("id", this);
                // 转去支付
                startActivity(intent);
            }
            else
            {
                // The order is created at once with a null argument after the remark; the server's
                // reply then decides whether payment is still needed, regardless of the locally
                // stored price.
                MainManager.instance().takeOrder(mTravelInfo.getTravelID(),
                    mCurSkuInfo.getSkuID(), name, mobile, mPersonNum, mCurSignUpList, remark, null,
                    new ContentListener<ServiceInfo>()
                    {
                        private ProgressDialog mProgressDialog = null;

                        @Override
                        public void onPreExecute()
                        {
                            mProgressDialog =
                                UIUtil.getLoadingDialog(OrderCommitActivity.this, getResources()
                                    .getString(R.string.loading));
                            mProgressDialog.show();
                        }

                        @Override
                        public void onSuccess(ServiceInfo result)
                        {
                            if (mProgressDialog != null)
                            {
                                mProgressDialog.dismiss();
                            }
                            if (result != null)
                            {
                                // The payload is cast to JSONObject; a null result or payload ends
                                // the callback after the dialog closes and the page stays as it
                                // was.
                                JSONObject data = (JSONObject)result.getDataResponse();
                                if (data != null)
                                {
                                    // optString gives an empty string for a missing key, so a
                                    // reply without "price" or "order_id" yields empty strings
                                    // here instead of failing.
                                    String order_amount = data.optString("price");
                                    String orderCode = data.optString("order_id");

                                    // 判断是否需要支付
                                    float amount = StringUtil.valueOfFloat(order_amount, 0);
                                    // The price string is parsed with 0 as the fallback argument;
                                    // only a value above 0 leads to the pay page, anything else to
                                    // the finished screen.
                                    if (amount > 0)
                                    {
                                        // 需要支付
                                        Intent intent = new Intent();
                                        intent.setClass(getApplicationContext(), PayActivity.class);

                                        // Unlike the pay branch in takeOrder, PayActivity receives
                                        // only an OrderInfo with the order id, amount and item
                                        // name, together with source 2 instead of 1.
                                        OrderInfo info = new OrderInfo();
                                        info.setOrderID(orderCode);
                                        info.setOrderAmount(order_amount);
                                        info.setTravelName(mTravelInfo.getTravelName());

                                        intent.putExtra("orderInfo", info);

                                        // 来源: the order is placed, so it is paid as it stands
                                        intent.putExtra("from", 2);

                                        startActivity(intent);
                                        // Both outcomes close this page, so going back from the
                                        // next screen does not land on the form of an order
                                        // already placed.
                                        finish();
                                    }
                                    else
                                    {
                                        // 不需要支付
                                        Intent intent = new Intent();
                                        intent.setClass(getApplicationContext(),
                                            OrderDoneActivity.class);
                                        // OrderDoneActivity gets only the order id under
                                        // "orderCode".
                                        intent.putExtra("orderCode", orderCode);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(String code, String msg)
                        {
                            if (mProgressDialog != null)
                            {
                                mProgressDialog.dismiss();
                            }
                            // On failure the page keeps its selection and input so the user can
                            // submit again.
                            UIUtil.showShortMessage(msg);
                        }
                    });
            }
        }
    }

    /**
     * Applies the same checks as takeOrder except the name and mobile fields, then asks
     * MainManager.getAmount for a price for the period, the head count and the attendee list. The
     * reply sets mOriginalAmount, mTotalPrice and mDiscountInfo and updates the three price rows;
     * setTotalAndButtonStatus is its only caller.
     */
    private void getAmount()
    {
        if (mTravelInfo == null)
        {
            UIUtil.showShortMessage("提交失败");
            finish();
        }
        else if (mCurSkuInfo == null)
        {
            UIUtil.showShortMessage("请选择活动期数");
        }
        else
        {
            // 需要选择成员
            if (mTravelInfo.isNeedContact())
            {
                // 成员列表
                if (mCurSignUpList == null || mCurSignUpList.size() == 0)
                {
                    UIUtil.showShortMessage("请选择成员");
                    return;
                }
            }
            else
            {
                // 参加活动人数
                if (mPersonNum <= 0)
                {
                    UIUtil.showShortMessage("最起码一个人参加");
                    return;
                }
            }

            // In contact mode mPersonNum is 0 here and the attendees go in mCurSignUpList; in
            // head-count mode the list is sent as it stands, possibly null.
            MainManager.instance().getAmount(mTravelInfo.getTravelID(),
                mCurSkuInfo.getSkuID(),
                mPersonNum,
                mCurSignUpList,
                new ContentListener<ServiceInfo>()
                {
                    private ProgressDialog mProgressDialog = null;

                    @Override
                    public void onPreExecute()
                    {
                        mProgressDialog =
                            UIUtil.getLoadingDialog(OrderCommitActivity.this, getResources()
                                .getString(R.string.loading));
                        mProgressDialog.show();
                    }

                    @Override
                    public void onSuccess(ServiceInfo result)
                    {
                        if (mProgressDialog != null)
                        {
                            mProgressDialog.dismiss();
                        }
                        if (result != null)
                        {
                            JSONObject data = (JSONObject)result.getDataResponse();
                            if (data != null)
                            {
                                // 原价
                                mOriginalAmount = data.optString("original_price");
                                // 应付款
                                String order_amount = data.optString("price");
                                // Stored as a float for takeOrder: a value above 0 there means the
                                // pay page, 0 or less means the order is placed directly.
                                mTotalPrice = StringUtil.valueOfFloat(order_amount, 0);
                                // 优惠信息
                                mDiscountInfo = new DiscountInfo(data);
                                String discount = mDiscountInfo.getDiscount();
                                String discountTitle = mDiscountInfo.getName();

                                // 优惠/直减
                                float discountAmount = StringUtil.valueOfFloat(discount, 0f);
                                // Example: original "200", discount "20" and price "180" show
                                // ￥200, -￥20 and ￥180; a discount of "0" or an unparsable one
                                // shows only ￥180. The strings are shown as the server sent them.
                                if (discountAmount > 0)
                                {
                                    vDiscountLayout.setVisibility(View.VISIBLE);
                                    vOriginalLayout.setVisibility(View.VISIBLE);
                                    vOrderOriginal.setText("￥" + mOriginalAmount);
                                    vDiscountName.setText(discountTitle);
                                    vDiscountAmount.setText("-￥" + discount);
                                    vTotalAmount.setText("￥" + order_amount);
                                }
                                else
                                {
                                    vDiscountLayout.setVisibility(View.GONE);
                                    vOriginalLayout.setVisibility(View.GONE);
                                    vTotalAmount.setText("￥" + order_amount);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(String code, String msg)
                    {
                        if (mProgressDialog != null)
                        {
                            mProgressDialog.dismiss();
                        }
                        // the old price no longer fits: the order is then priced by the server
                        mTotalPrice = 0;
                        vOriginalLayout.setVisibility(View.GONE);
                        vDiscountLayout.setVisibility(View.GONE);
                        vTotalAmount.setText("");
                        UIUtil.showShortMessage(msg);
                    }
                });
        }
    }

    /**
     * 根据期数和参与人更新金额显示
     */
    private void setTotalAndButtonStatus()
    {
        // A price is requested only when a period is chosen and someone is counted: a head count
        // above 0 or at least one ticked attendee. Example: head count 3 with no period only
        // blanks the rows; contact mode with count 0, two ticked contacts and a period calls
        // getAmount. The blanking branch leaves mTotalPrice unchanged; takeOrder's own period and
        // attendee checks stop an order in those states before that value is used.
        if ((mPersonNum > 0 || (mCurSignUpList != null && mCurSignUpList.size() > 0))
            && mCurSkuInfo != null)
        {
            // 满足条件
            getAmount();
        }
        else
        {
            vOriginalLayout.setVisibility(View.GONE);
            vDiscountLayout.setVisibility(View.GONE);
            vTotalAmount.setText("");
        } 
    }

    /**
     * 参与人CheckBox
     */
    private CheckBox getCheckBoxView(final ContactInfo info, boolean isChecked)
    {
        CheckBox checkBox = new CheckBox(getApplicationContext());
        // The label is the ID card number, two spaces, then the name.
        checkBox.setText(info.getCard() + "  " + info.getName());
        checkBox.setTextColor(getResources().getColor(R.color.main_default));
        checkBox.setChecked(isChecked);
        // The transparent button drawable hides the stock box so only the left-hand selector
        // drawable shows the checked state.
        checkBox.setButtonDrawable(android.R.color.transparent);
        checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selector_person_select,
            0,
            0,
            0);
        // 加一点间距
        int padding = SystemUtil.dip2px(getApplicationContext(), 8);
        checkBox.setPadding(0, padding, 0, padding);

        // 默认选中就加入列表
        if (isChecked)
        {
            // The list starts null and is created on first use, here and in the listener below.
            if (mCurSignUpList == null)
            {
                mCurSignUpList = new ArrayList<ContactInfo>();
            }

            // contains, using ContactInfo.equals, keeps the same attendee from being listed twice.
            if (!mCurSignUpList.contains(info))
            {
                mCurSignUpList.add(info);
            }
            // A pre-ticked box asks for a price at once; it is checked before its listener is
            // attached, so the listener does not run for this initial state.
            setTotalAndButtonStatus();
        }

        // 选择监听
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (mCurSignUpList == null)
                {
                    mCurSignUpList = new ArrayList<ContactInfo>();
                }

                if (isChecked)
                {
                    if (mCurSignUpList.contains(info))
                    {
                        // An attendee already in the list changes nothing, so no new price request
                        // is made.
                        return;
                    }
                    mCurSignUpList.add(info);
                }
                else
                {
                    // Unticking removes the contact; if it was the last one and the head count is
                    // 0, setTotalAndButtonStatus blanks the totals.
                    mCurSignUpList.remove(info);
                }
                setTotalAndButtonStatus();
            }
        });
        return checkBox;
    }

    /**
     * 活动期数RadioButton
     */
    private RadioButton getRadioButtonView(SkuInfo info, boolean isChecked)
    {
        // init skips null entries before calling, so this null result never reaches the radio
        // group.
        if (info == null)
        {
            return null;
        }

        RadioButton radioButton = new RadioButton(getApplicationContext());
        // 交易价格
        String price = "￥" + info.getPrice();
        // 显示内容
        String text = info.getDesc() + "\n" + price + "  " + info.getStartTime() + "-" + info.getEndTime();
        // 价格字体部分标红
        int start = text.indexOf("￥");
        // Example: description "Day trip" and price 99 give "Day trip\n￥99  start-end"; the first
        // ￥ is at index 9 and "￥99" has 3 characters, so indices 9 to 12 are colored main_red.
        int end = start + price.length();
        SpannableStringBuilder style =
            TazuPublicFunction.getMultiColor(text,
                start,
                end,
                getResources().getColor(R.color.main_red),
                0);
        // When getMultiColor returns null the plain string is used, so the button still shows its
        // text uncolored.
        if (style == null)
        {
            radioButton.setText(text);
        }
        else
        {
            radioButton.setText(style);
        }
        // 默认选中就设为当前期数
        if (isChecked)
        {
            // A pre-selected period becomes current directly here and a price request is tried,
            // before the button is added to the group.
            mCurSkuInfo = info;
            setTotalAndButtonStatus();
        }
        radioButton.setTextColor(getResources().getColor(R.color.main_default));
        radioButton.setChecked(isChecked);
        // As with the contact boxes, the stock radio circle is hidden and the left selector
        // drawable shows the selection.
        radioButton.setButtonDrawable(android.R.color.transparent);
        radioButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selector_checkbox_bg,
            0,
            0,
            0);
        // The tag is how the group's change listener maps the checked button back to its SkuInfo.
        radioButton.setTag(info);
        // 加一点间距
        int padding = SystemUtil.dip2px(getApplicationContext(), 8);
        radioButton.setPadding(0, padding, 0, padding);
        return radioButton;
    }

    /**
     * 获取联系人列表
     */
    private void getContactList()
    {
        // Loads the user's saved contacts asynchronously; start and failure are silent, so after
        // an error the list area keeps whatever it already showed.
        MainManager.instance().getContactList(new ContentListener<ResultInfo<ContactInfo>>()
        {
            @Override
            public void onPreExecute()
            {
            }

            @Override
            public void onSuccess(ResultInfo<ContactInfo> result)
            {
                if (result != null)
                {
                    // Loaded contacts are appended after any boxes already in vPersonLayout, such
                    // as one saved through the panel before this reply arrived.
                    mContactList = result.getInfoList();

                    if (mContactList != null && mContactList.size() != 0)
                    {
                        vPersonLayout.setVisibility(View.VISIBLE);
                        for (int i = 0; i < mContactList.size(); i++)
                        {
                            // 如果只有一个联系人，默认选择
                            CheckBox checkBox;
                            // A contact is auto-ticked only when exactly one saved contact exists
                            // and the item needs contacts, so head-count mode never starts with an
                            // attendee list.
                            if (i == 0 && mContactList.size() == 1 && mTravelInfo.isNeedContact())
                            {
                                checkBox = getCheckBoxView(mContactList.get(i), true);
                            }
                            else
                            {
                                checkBox = getCheckBoxView(mContactList.get(i), false);
                            }
                            vPersonLayout.addView(checkBox);
                        }
                    }
                    else
                    {
                        vPersonLayout.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onError(String code, String msg)
            {
            }
        });
    }

    /**
     * Toggles the add-contact panel with a 200 ms slide measured in the panel's own height:
     * opening moves it up from one height below into place, closing moves it down by one height.
     * Any visibility other than GONE or VISIBLE leaves the panel untouched.
     */
    private void showOrHideAddPersonLayout()
    {
        if (vAddPersonLayout.getVisibility() == View.GONE)
        {
            TranslateAnimation showaction =
                new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    1.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f);
            showaction.setDuration(200);
            vAddPersonLayout.startAnimation(showaction);
            // The panel is made visible right after the slide starts, so it is on screen while it
            // moves in.
            vAddPersonLayout.setVisibility(View.VISIBLE);
        }
        else if (vAddPersonLayout.getVisibility() == View.VISIBLE)
        {
            TranslateAnimation hideaction =
                new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    0.0f,
                    Animation.RELATIVE_TO_SELF,
                    1.0f);
            hideaction.setDuration(200);
            vAddPersonLayout.startAnimation(hideaction);
            vAddPersonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The back key first closes an open add-contact panel and leaves the page only when the panel
     * is already closed.
     */
    @Override
    public void onBackPressed()
    {
        if (vAddPersonLayout.getVisibility() == View.VISIBLE)
        {
            showOrHideAddPersonLayout();
        }
        else
        {
            super.onBackPressed();
        }
    }
}
