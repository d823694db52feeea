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
 * Intraday chart for the default stock. Price is drawn between top and splitY, volume between
 * splitY and bottomY, one pixel column per merged point.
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
  private int painting = 0;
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
  private boolean busy = false;

  /**
   * 价格与成交量的最大最小值
   */
  private long[] ranges = null;

  /**
   * 游标横坐标
   */
  private int marker = 3 ;
  /**
   * 游标位置
   */
  private int cursorIndex = 0;
 
  /**
   * 分时段数据偏移量
   */
  private int dataOffset = 0;

  /**
   * 数据点个数
   */
  private int pointCount = 0;

  private Vector rawHsData = null;
  /**
   * 数据
   */
  private Vector hsData = null;
  /**
   *  游标移动时只局部重绘
   **/
  private boolean partialRedraw = false;

  private boolean merged = true;

  private int canvasHeight = 0;
  private int canvasWidth = 0;
  private int splitY = 0; 
  private int top  = 0 ; 
  private int bottomY = 0 ;
  private int leftX = 0 ;
  private int rightX = 0 ; 
  private int top_ = 0; 
  private int volumeHeight = 0;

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
    // For example, height 200 and labelFontHeight 14 give splitY (200-20)/2+14 = 104, top 14 and
    // bottomY 186.
    splitY = (canvasHeight  - (14 + 2+ 4)) / 2 + this.labelFontHeight;
    top = labelFontHeight ;
    bottomY = canvasHeight - this.labelFontHeight;
    leftX	= 1;
    rightX	= canvasWidth -1;
    top_	=	splitY -labelFontHeight ;
    volumeHeight	= 	bottomY - splitY;
  }

  /**
   * 清空数据，重新发送请求
   */
  public void activate() {
	painting = 0;
	busy = false;
	partialRedraw = false;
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
	  if(painting >= 1){
		  return ;
	  }
	  ++painting;

    //背景色
    if(this.inputState == 0){
      this.setColor(ThemeMenu.getTextColors(), g);
    	g.fillRect(0, 0,canvasWidth ,canvasHeight );
    	g.setColor(128, 0, 0);
    	g.drawRect(leftX , top, canvasWidth - 7, bottomY - top);
    	//价格区与成交量区分界线
    	g.drawLine(leftX , splitY, rightX, splitY);
    	//价格区中线
    	g.drawLine(leftX ,  top+(splitY - top)/2, rightX, top+(splitY - top)/2);
    	g.drawLine(leftX ,  top+(splitY - top)/2+1, rightX, top+(splitY - top)/2+1);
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

		if(!this.partialRedraw){
			this.setColor(ThemeMenu.getPanelColors(), g);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.drawString("09:30", 0 ,bottomY ,Graphics.TOP | Graphics.LEFT);
			g.drawString("11:30", leftX+(rightX-leftX)/2 -15,bottomY,Graphics.TOP | Graphics.LEFT);
			g.drawString("15:00", canvasWidth - 30,bottomY,Graphics.TOP | Graphics.LEFT);
			this.setColor(ThemeMenu.getPanelColors(), g);
			g.drawString(this.stockCode, 1, 8, Graphics.BASELINE | Graphics.LEFT);
	    // The ranges are recomputed only on a full redraw, not on cursor moves.
	    prange = highPrice - lowPrice;
	    vrange = latestVolume - baseVolume;
		}
		int nextY = 0;
		int start = 0;
		int end =0;
		//游标移动时只重绘游标附近的几个点
		if(this.partialRedraw ){
			  // A partial redraw covers start..end-1 around the cursor. For example, cursorIndex 10
			  // redraws 8 to 13. At the first or last point it is those two points; elsewhere the
			  // window is cut at the ends.
			  if(cursorIndex == 0){ 
				  start = 0;
				  end  = 2;
			  }else if(cursorIndex == size-1){
				start =  size-2;
				end = size;
			  }else{
			      start =  cursorIndex - 2;
			      end = cursorIndex + 4;
			  }
			  if(start < 0) {start = 0 ;}
			  if(end  > size) {end =size;}

		}else{
			start = 0;
			end = size;
		}
	
		 for(int i=start ;i<end;i++){
			// Each segment joins point i to i+1; the last point joins itself.
			if(i<size -1)
				nextY = ((MinlinePoint)hsData.elementAt(i+1)).priceY;
			else 
				nextY = ((MinlinePoint)hsData.elementAt(i)).priceY; 
	
	    	this.setColor(ThemeMenu.getPanelColors(), g);
			g.drawLine(leftX+i, ((MinlinePoint)hsData.elementAt(i)).priceY, leftX+1+i,nextY  );
			this.setColor(ThemeMenu.getPanelColors(), g);
			// The volume bar runs from the point's volumeY down to bottomY-1.
			g.drawLine(leftX+i, ((MinlinePoint)hsData.elementAt(i)).volumeY, leftX+i, bottomY -1 );  
			
	 	}   
		 this.setColor(ThemeMenu.getPanelColors(), g);
		g.drawLine(marker, top, marker ,  bottomY);
	   }
	    // Clearing busy here lets keys move the cursor again only after a paint finishes.
	    busy = false;
	    partialRedraw = false ;
	    painting = 0;
    }

  /**
   * 系统按键动作
   * @param keyCode int
   */
  protected void keyReleased(int keyCode) {
	  painting = 0;
	  if(this.busy)
		  return ;
	    if (this.inputState == 0) {
	      if (keyCode == this.backKey) {
	    	  if(this.hsData == null)
	    	    	return ;
	    	  // Moving left repaints only a 2-pixel strip at the new marker.
	    	  if( this.marker >= (this.leftX +1)  &&  this.cursorIndex > 0){
	    		  this.partialRedraw = true;
					this.cursorIndex--;
					this.marker --;
	    		  this.busy = true;
	    		  this.repaint(this.marker,this.top,2,this.bottomY-this.top);
	    	  }
	    	  return ;
	      } else if (keyCode == this.okKey) {
	    	  if(this.hsData == null)
	    		  return ;
	       if (this.marker <  ( this.leftX +this.hsData.size()-1) &&this.hsData != null && this.cursorIndex< this.hsData.size() -1 ) {
	    		   this.partialRedraw = true;
	    		   this.cursorIndex ++;
	    		   this.marker ++;
	    		   this.busy = true;
	    		   // Moving right starts the strip at the old marker, so both the old and new
	    		   // columns are redrawn.
	    		   this.repaint(this.marker-1,this.top,2,this.bottomY-this.top);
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
   * @param result Object
   * @param extra Object
   * @param kind String
   */
  public void onResult(Object result, Object extra, String kind) {
	painting = 0;
    this.idle = true;
    if (kind.equals("minline")) {
    	this.hsData = (Vector) result;
    	// extra must be an Integer. prevClose is needed before layoutPoints, which centres the price
    	// range on it.
    	this.prevClose = ((Integer) extra).intValue();
    	
        this.rawHsData = hsData;
    	this.pointCount = hsData.size();
    	//2合 1的数据 
    	this.hsData = Codec.mergeBars(rawHsData, 2);
    	this.merged = true;
    	this.dataOffset = 0;
    	
 	   	long ranges[] = findRanges(this.hsData);
    	//0=最高价 1=最低价 2=最大成交量 3=最小成交量
        layoutPoints(ranges);  
        pointCount = this.hsData.size();
        //游标置于最后一个数据点
        this.cursorIndex =  this.pointCount -1;
        // The cursor sits on the last point. For example, leftX 1 and 120 points give marker 121,
        // capped at rightX.
        this.marker   =  leftX + pointCount ;
        if(this.marker > this.rightX){
        	marker  = this.rightX ;
        }
        
    } else if (kind.equals("error")) {
      this.statusText = (String)result;
      this.needRefresh = true;
      this.inputState = 0;
    } else {
      navigate(kind);
      return;
    }
    repaint();
  }

  
  /**
   *   -----------   取得   页面数据 最小值 最大值
    */
  private long[] findRanges(Vector points){
	  // The sentinels -1 and 999999999 are returned unchanged for an empty vector.
	  int maxPrice = -1 ; int minPrice = 999999999;  
	  long maxVolume = -1; long minVolume = 999999999;
	  int  size = points.size();
	  for(int i=0 ;i<size ;i++){
		  MinlinePoint data = (MinlinePoint)points.elementAt(i);
			if(maxPrice < data.price )	maxPrice = data.price;
			if(minPrice > data.price && data.price != 0) minPrice = data.price;
			if(maxVolume < data.volume ) maxVolume = data.volume;
			if(minVolume > data.volume ) minVolume = data.volume ;
	  }
	  long[] ranges  = new long[4];
	  ranges[0] =   maxPrice ; ranges[1] = minPrice ; ranges[2] = maxVolume ; ranges[3] =minVolume;  
	  return ranges ;
  }
  
  /**
   * 计算各数据点在画面中的坐标
   */  
  private  void  layoutPoints(long[] ranges){
	  this.ranges = ranges ;
	  int high  = (int)ranges[0];
	  int low  = (int)ranges[1];
	  this.highPrice = high ;
	  this.lowPrice =  low;
	  int maxVolume  = (int)ranges[2];
	  int minVolume  = (int)ranges[3];
 
	  //以昨收为中心对称扩展价格区间
	  int above = Math.abs(high - this.prevClose);	//上面安全空间  
	  int below = Math.abs(low - this.prevClose);	//下面安全空间 
	  if(above > below) {  
		  low =  Math.abs(this.prevClose - above);
	  }else{   
		  high =  Math.abs(this.prevClose + below);
	  }
	    
	  // highPrice, lowPrice and ranges are set even when there are no points.
	  int size = this.hsData.size();
	  if (size == 0) {
	    return;
	  }

	  MinlinePoint data = null;
	  for (int i = 0; i < size; i++) {

	    data = (MinlinePoint)hsData.elementAt(i);

	    data.x = leftX  + i;			
	    // When the range is flat, every point sits on the price mid-line.
	    if(high == low ){
	      data.priceY = top +(splitY - top)/2;
	    }else{
	      //无成交价时沿用昨收或前一点的价格
	      if(data.price  == 0){
	    	  if(i == 0)
	    		  data.price = this.prevClose;
	    	  else 
	    		  data.price = ((MinlinePoint)hsData.elementAt(i-1)).price;
	      }
	      
	      // For example, splitY 104, top 14, range 950..1050 and price 1000 give 104 - 50*90/100 =
	      // 59, the mid-line. Zero prices were filled in place just above.
	      data.priceY =  (int)(splitY -
	                              (data.price - low) * (splitY - top ) /
	                              (high - low));
	    }
	    if(maxVolume == minVolume){
	      data.volumeY =  ( bottomY -1)  ; 
	    }else{
	      // Volume is a long, so this product is computed in long arithmetic before the cast.
	      data.volumeY =  (int)(bottomY -1 -
	                              (data.volume - minVolume) * (bottomY -  splitY ) /
	                              (maxVolume - minVolume));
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
	  int minutes = time <120?30+time : 120+time  ; 
	  int hour = minutes / 60;
	  hour = 9+hour  ;
	  int minute =   minutes % 60;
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
      // cursorIndex indexes the merged data. Any exception is swallowed and no form is shown.
      try {
    	//显示点的数据
    	MinlinePoint data = (MinlinePoint)hsData.elementAt(this.cursorIndex);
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
	painting = 0;
  }
}
