package obrano.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import obrano.codec.Callback;
import obrano.codec.Codec;
import obrano.net.MinlinePoint;
import obrano.net.ServerConnection;

/**
 * Intraday chart for the default stock. Price is drawn between top and Center, volume between
 * Center and buttom_, one pixel column per merged point.
 */
public class TimeChartScreen extends BaseScreen implements Callback {
  private static TimeChartScreen instance = null;

  /**
   * 股票代码
   */
  public String stockCode = null;
  /**
   * 昨收
   */
  public int prevClose = 0 ;

  //防止递归调用
  private int repainCallCount = 0;
  /**
   * 菜单指示
   */
  static String LABEL_BACK = "\u8fd4\u56de";
  static String LABEL_DETAIL = "\u660e\u7ec6";

  //价格分量
  int highPrice = 0, lowPrice = 0;
  long latestVolume = 0, baseVolume = 0;
  int prange = 0;
  long vrange = 0;

  /**
   * 游标移动后等待重绘，期间忽略按键
   */
  private boolean _follow = false;

  /**
   * 价格与成交量的最大最小值
   */
  private long[] _dataPntr = null;

  /**
   * 游标横坐标
   */
  private int marker = 3 ;
  /**
   * 游标位置
   */
  private int _cur = 0;
 
  /**
   * 分时段数据偏移量
   */
  private int offset2 = 0;

  /**
   * 数据点个数
   */
  private int _rsKCrt = 0;

  private Vector rawHsData = null;
  /**
   * 数据
   */
  private Vector hsData = null;
  /**
   *  游标移动时只局部重绘
   **/
  private boolean needMoSl = false;

  private boolean _hc = true;

  private int canvasHeight = 0;
  private int canvasWidth = 0;
  private int Center = 0; 
  private int top  = 0 ; 
  private int buttom_ = 0 ;
  private int left_ = 0 ;
  private int right_ = 0 ; 
  private int top_ = 0; 
  private int Hight_ = 0;

  /**
   * 构造主页面
   */
  public TimeChartScreen() {
    try {
      initLayout();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
	public static TimeChartScreen getInstance() {
	    if (instance == null) {
	      instance = new TimeChartScreen();
	    }
	    return instance;
	  }
  /**
   * 初始化画面
   * @throws Exception
   */
  private void initLayout() throws Exception {
	setOnline(true);
	setNext(this);
	setCommandListener(this);
	addCommand(new Command(LABEL_DETAIL, Command.SCREEN, 1));
	addCommand(new Command(LABEL_BACK, Command.BACK, 2));
	canvasWidth = getWidth();
	canvasHeight = getHeight();
    // For example, height 200 and labelFontHeight 14 give Center (200-20)/2+14 = 104, top 14 and
    // buttom_ 186.
    Center = (canvasHeight  - (14 + 2+ 4)) / 2 + this.labelFontHeight;
    top = labelFontHeight ;
    buttom_ = canvasHeight - this.labelFontHeight;
    left_	= 1;
    right_	= canvasWidth -1;
    top_	=	Center -labelFontHeight ;
    Hight_	= 	buttom_ - Center;
  }

  /**
   * 清空数据，重新发送请求
   */
  public void activate() {
	repainCallCount = 0;
	_follow = false;
	needMoSl = false;
    this.sendRequest();
    super.activate();
  }

  /**
   * 激活画面动作
   */
  public void sendRequest() {
    this.stockCode = ServerConnection.getDefaultStock();
    //图像数据
    this.hsData = null;
    this.idle = false;
    ServerConnection.getInstance().setListener(this);
    ServerConnection.getInstance().sendMinlineRequest(ServerConnection.getDefaultStock());
  }

  /**
   * 菜单动作
   * @param command Command
   * @param displayable Displayable
   */
  public void commandAction(Command command, Displayable displayable) {
    // LABEL_DETAIL is matched by reference, which works because its Command was built from the
    // same String object.
    String label = command.getLabel();

    if (command.getCommandType() == Command.BACK) {
      Display.getDisplay(ObraNo.instance).setCurrent(this.previous);
    }
    else if (label == LABEL_DETAIL){
    	showDetail();
    }
  }

  /**
   * 绘图动作
   * @param g Graphics
   */
  public void paint(Graphics g) {
	  // A counted paint skips further paints until the counter is reset. The needRefresh return
	  // leaves it at 1, so paints stay skipped until keyReleased, onResult, activate or
	  // showDetail resets it.
	  if(repainCallCount >= 1){
		  return ;
	  }
	  ++repainCallCount;

    //背景色
    if(this.inputState == 0){
      this.setColor(ThemeMenu.getTextColors(), g);
    	g.fillRect(0, 0,canvasWidth ,canvasHeight );
    	g.setColor(128, 0, 0);
    	g.drawRect(left_ , top, canvasWidth - 7, buttom_ - top);
    	//价格区与成交量区分界线
    	g.drawLine(left_ , Center, right_, Center);
    	//价格区中线
    	g.drawLine(left_ ,  top+(Center - top)/2, right_, top+(Center - top)/2);
    	g.drawLine(left_ ,  top+(Center - top)/2+1, right_, top+(Center - top)/2+1);
    }
    this.setColor(ThemeMenu.getPanelColors(), g);
    if(this.needRefresh){
    	g.drawString(this.statusText, 5, 30, Graphics.BOTTOM | Graphics.LEFT);
    	return;
      }
    
    super.paint(g);
    
    if (this.inputState == 1) return;
    //绘制  分时段走势
    if( hsData != null   ){
		int size = hsData.size();

		if(!this.needMoSl){
			this.setColor(ThemeMenu.getPanelColors(), g);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.drawString("09:30", 0 ,buttom_ ,Graphics.TOP | Graphics.LEFT);
			g.drawString("11:30", left_+(right_-left_)/2 -15,buttom_,Graphics.TOP | Graphics.LEFT);
			g.drawString("15:00", canvasWidth - 30,buttom_,Graphics.TOP | Graphics.LEFT);
			this.setColor(ThemeMenu.getPanelColors(), g);
			g.drawString(this.stockCode, 1, 8, Graphics.BASELINE | Graphics.LEFT);
	    // The ranges are recomputed only on a full redraw, not on cursor moves.
	    prange = highPrice - lowPrice;
	    vrange = latestVolume - baseVolume;
		}
		int preI = 0;
		int M_ = 0;
		int L_ =0;
		//游标移动时只重绘游标附近的几个点
		if(this.needMoSl ){
			  // A partial redraw covers points M_ to L_-1 around the cursor. For example, _cur 10
			  // redraws 8 to 13. At the first or last point it is those two points; elsewhere the
			  // window is cut at the ends.
			  if(_cur == 0){ 
				  M_ = 0;
				  L_  = 2;
			  }else if(_cur == size-1){
				M_ =  size-2;
				L_ = size;
			  }else{
			      M_ =  _cur - 2;
			      L_ = _cur + 4;
			  }
			  if(M_ < 0) {M_ = 0 ;}
			  if(L_  > size) {L_ =size;}

		}else{
			M_ = 0;
			L_ = size;
		}
	
		 for(int i=M_ ;i<L_;i++){
			// Each segment joins point i to i+1; the last point joins itself.
			if(i<size -1)
				preI = ((MinlinePoint)hsData.elementAt(i+1)).priceY;
			else 
				preI = ((MinlinePoint)hsData.elementAt(i)).priceY; 
	
	    	this.setColor(ThemeMenu.getPanelColors(), g);
			g.drawLine(left_+i, ((MinlinePoint)hsData.elementAt(i)).priceY, left_+1+i,preI  );
			this.setColor(ThemeMenu.getPanelColors(), g);
			// The volume bar runs from the point's volumeY down to buttom_-1.
			g.drawLine(left_+i, ((MinlinePoint)hsData.elementAt(i)).volumeY, left_+i, buttom_ -1 );  
			
	 	}   
		 this.setColor(ThemeMenu.getPanelColors(), g);
		g.drawLine(marker, top, marker ,  buttom_);
	   }
	    // Clearing _follow here lets keys move the cursor again only after a paint finishes.
	    _follow = false;
	    needMoSl = false ;
	    repainCallCount = 0;
    }

  /**
   * 系统按键动作
   * @param keyCode int
   */
  protected void keyReleased(int keyCode) {
	  repainCallCount = 0;
	  if(this._follow)
		  return ;
	    if (this.inputState == 0) {
	      if (keyCode == this.backKey) {
	    	  if(this.hsData == null)
	    	    	return ;
	    	  // Moving left repaints only a 2-pixel strip at the new marker.
	    	  if( this.marker >= (this.left_ +1)  &&  this._cur > 0){
	    		  this.needMoSl = true;
					this._cur--;
					this.marker --;
	    		  this._follow = true;
	    		  this.repaint(this.marker,this.top,2,this.buttom_-this.top);
	    	  }
	    	  return ;
	      } else if (keyCode == this.okKey) {
	    	  if(this.hsData == null)
	    		  return ;
	       if (this.marker <  ( this.left_ +this.hsData.size()-1) &&this.hsData != null && this._cur< this.hsData.size() -1 ) {
	    		   this.needMoSl = true;
	    		   this._cur ++;
	    		   this.marker ++;
	    		   this._follow = true;
	    		   // Moving right starts the strip at the old marker, so both the old and new
	    		   // columns are redrawn.
	    		   this.repaint(this.marker-1,this.top,2,this.buttom_-this.top);
	    	   }
	    	  return ;	
	      }else if(keyCode == this.enterKey){
	    	     showDetail();
	    	    return ;
	      }
	    }
	    super.keyReleased(keyCode);
  }

  /**
   * 服务器应答动作
   * @param obj Object
   * @param obj1 Object
   * @param s String
   */
  public void onResult(Object obj, Object obj1, String s) {
	repainCallCount = 0;
    this.idle = true;
    if (s.equals("minline")) {
    	this.hsData = (Vector) obj;
    	// obj1 must be an Integer. prevClose is needed before setWdhlm, which centres the price
    	// range on it.
    	this.prevClose = ((Integer) obj1).intValue();
    	
        this.rawHsData = hsData;
    	this._rsKCrt = hsData.size();
    	//2合 1的数据 
    	this.hsData = Codec.mergeBars(rawHsData, 2);
    	this._hc = true;
    	this.offset2 = 0;
    	
 	   	long wdhlm[] = loadWdhlm(this.hsData);
    	//0=最高价 1=最低价 2=最大成交量 3=最小成交量
        setWdhlm(wdhlm);  
        _rsKCrt = this.hsData.size();
        //游标置于最后一个数据点
        this._cur =  this._rsKCrt -1;
        // The cursor sits on the last point. For example, left_ 1 and 120 points give marker 121,
        // capped at right_.
        this.marker   =  left_ + _rsKCrt ;
        if(this.marker > this.right_){
        	marker  = this.right_ ;
        }
        
    } else if (s.equals("error")) {
      this.statusText = (String)obj;
      this.needRefresh = true;
      this.inputState = 0;
    } else {
      navigate(s);
      return;
    }
    repaint();
  }

  
  /**
   *   -----------   取得   页面数据 最小值 最大值
    */
  private long[] loadWdhlm(Vector data_){
	  // The sentinels -1 and 999999999 are returned unchanged for an empty vector.
	  int zuiD_ = -1 ; int zuiX_ = 999999999;  
	  long chjlZD_ = -1; long chjlZX_ = 999999999;
	  int  size_ = data_.size();
	  for(int i=0 ;i<size_ ;i++){
		  MinlinePoint data = (MinlinePoint)data_.elementAt(i);
			if(zuiD_ < data.price )	zuiD_ = data.price;
			if(zuiX_ > data.price && data.price != 0) zuiX_ = data.price;
			if(chjlZD_ < data.volume ) chjlZD_ = data.volume;
			if(chjlZX_ > data.volume ) chjlZX_ = data.volume ;
	  }
	  long[] wdhlm2_  = new long[4];
	  wdhlm2_[0] =   zuiD_ ; wdhlm2_[1] = zuiX_ ; wdhlm2_[2] = chjlZD_ ; wdhlm2_[3] =chjlZX_;  
	  return wdhlm2_ ;
  }
  
  /**
   * 计算各数据点在画面中的坐标
   */  
  private  void  setWdhlm(long[] wdhlm2_){
	  _dataPntr = wdhlm2_ ;
	  int js_zd_  = (int)wdhlm2_[0];
	  int js_zx_  = (int)wdhlm2_[1];
	  this.highPrice = js_zd_ ;
	  this.lowPrice =  js_zx_;
	  int js_hl_zd_  = (int)wdhlm2_[2];
	  int js_hl_zx_  = (int)wdhlm2_[3];
 
	  //以昨收为中心对称扩展价格区间
	  int js_A = Math.abs(js_zd_ - this.prevClose);	//上面安全空间  
	  int js_B = Math.abs(js_zx_ - this.prevClose);	//下面安全空间 
	  if(js_A > js_B) {  
		  js_zx_ =  Math.abs(this.prevClose - js_A);
	  }else{   
		  js_zd_ =  Math.abs(this.prevClose + js_B);
	  }
	    
	  // highPrice, lowPrice and _dataPntr are set even when there are no points.
	  int size = this.hsData.size();
	  if (size == 0) {
	    return;
	  }

	  MinlinePoint data = null;
	  for (int i = 0; i < size; i++) {

	    data = (MinlinePoint)hsData.elementAt(i);

	    data.x = left_  + i;			
	    // When the range is flat, every point sits on the price mid-line.
	    if(js_zd_ == js_zx_ ){
	      data.priceY = top +(Center - top)/2;
	    }else{
	      //无成交价时沿用昨收或前一点的价格
	      if(data.price  == 0){
	    	  if(i == 0)
	    		  data.price = this.prevClose;
	    	  else 
	    		  data.price = ((MinlinePoint)hsData.elementAt(i-1)).price;
	      }
	      
	      // For example, Center 104, top 14, range 950..1050 and price 1000 give 104 - 50*90/100 =
	      // 59, the mid-line. Zero prices were filled in place just above.
	      data.priceY =  (int)(Center -
	                              (data.price - js_zx_) * (Center - top ) /
	                              (js_zd_ - js_zx_));
	    }
	    if(js_hl_zd_ == js_hl_zx_){
	      data.volumeY =  ( buttom_ -1)  ; 
	    }else{
	      // Volume is a long, so this product is computed in long arithmetic before the cast.
	      data.volumeY =  (int)(buttom_ -1 -
	                              (data.volume - js_hl_zx_) * (buttom_ -  Center ) /
	                              (js_hl_zd_ - js_hl_zx_));
	    }
	  }
  }
  
  
  /**
   * 将分钟偏移换算成 HH:MM 时刻
   * @param time int
   * @return String
   */
  private String formatTime(int time) {
	  // Offsets count trading minutes from 9:30, and from 120 on they resume at 13:00 after the
	  // noon break. For example, 0 gives "09:30", 45 gives "10:15" and 240 gives "15:00".
	  int time_ = time <120?30+time : 120+time  ; 
	  int hour = time_ / 60;
	  hour = 9+hour  ;
	  int minute =   time_ % 60;
	  String hourstr = "";
	  String minstr = "";
	  hourstr = hour >= 10 ? String.valueOf(hour) : "0" + hour;
	  minstr = minute >= 10 ? String.valueOf(minute) : "0" + minute;
	  return hourstr + ":" + minstr;
  }
 
  /**
   * 显示明细数据
   */
  private void showDetail() {
    EmptyForm form = new EmptyForm();
    form.setDisplayMode(QuoteListCanvas.MODE_VALUES);
    form.setTitle("\u5206\u65f6\u660e\u7ec6");
    if (this.hsData!= null) {
      // _cur indexes the merged data. Any exception is swallowed and no form is shown.
      try {
    	//显示点的数据
    	MinlinePoint data = (MinlinePoint)hsData.elementAt(this._cur);
        form.addEntry("\u65f6\u523b\uff1a", formatTime(data.time));
        form.addEntry("\u4ef7\u683c\uff1a", Codec.formatCents(data.price));
        form.addEntry("\u6210\u4ea4\u91cf\uff1a", String.valueOf(data.volume));
        form.addEntry("\u6700\u9ad8\u4ef7:",  Codec.formatCents(this.highPrice ));
        form.addEntry("\u6700\u4f4e\u4ef7:",  Codec.formatCents(this.lowPrice ));  
        form.setPrevious(this);
        Display.getDisplay(ObraNo.instance).setCurrent(form);
      }
      catch (Exception ex) {
      }
    }
	repainCallCount = 0;
  }
}
