/*
 * Singleton SMS billing screen for a game: state 0 plays a two-frame logo splash, and state 1
 * shows a paged fee notice with send and back soft keys. initScreen supplies the Graphics that
 * every drawing helper uses, and selectPlan must run before state 1 is painted because it fills
 * the counters and the wrapped lines. Each billing point's progress is kept as nine strings in
 * records and persisted to the RecordStore "dcn_<index>". A send key starts a SendThread; paint
 * then calls pollSendResult on each frame in sub-state 1, which updates the counts, saves them and
 * moves to the success or continue screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class PaymentMenu {

	private static PaymentMenu _instance = null; // 唯一实例
	private int _state; // 状态
	private int _subState; // 子状态
	private StringBuffer message; // 计费提示信息
	private String[] lines; // 计费提示信息换行后的数据字符串数组
	private boolean _visible = false; // 消息框显示
	private int _keyCode; // 键值
	/**
	 * Set to true once a billing point has sent all of its messages; it is static, so it is shared
	 * across the whole application.
	 */
	private static boolean sentFlag = false; // 消息发送标志
	/**
	 * Set when the back key is pressed on billing point 0; the screen itself never acts on it, so
	 * the caller must poll it.
	 */
	public static boolean exitRequested = false;
	private static int selectedIndex = 0; // 默认选择哪个游戏进入的计费点
	/**
	 * Row per billing point; columns are 0 channel type, 1 total count, 2 remaining count, 3 tip,
	 * 4 main title, 5 main body, 6 alt title, 7 alt body, 8 "01" when finished or "00" otherwise.
	 */
	private String[][] records = new String[5][9]; // 计费点数, 每个计费点的属性数
	  private Graphics graphics;
	/* 屏幕尺寸与中心位置 */
	private int screenWidth;
	private int screenHeight;
	private int centerX;
	private int centerY;
	private int lineHeight; // 行高

	private String payCode; // 支付编号
	private String serviceCode; // 服务编号
	private String totalFee; // 总计费用

	private SmsInfo info; // 用于发送消息和一些计费信息

	/**
	 * Each row holds the promotional text, a "YES"/"NO" flag (YES marks the point finished once
	 * paid, NO lets it be bought again) and the fee string used as totalFee.
	 */
	private static String[][] plans = {{"永久激活游戏仅需4元！如果喜欢这款游戏，就发送短信激活游戏吧", "YES", "4"},
			{"开启对应角色人偶即可永久操作该角色进行战斗！并获得10000游戏虚拟货币!", "NO", "2"}, 
			{"每场战斗后的金钱奖励为双倍，加快开启角色的步伐！", "YES", "2"}, 
			{"购买【黄金两万两】即可获得20000游戏虚拟货币！", "NO", "2"}
			}; // 计费点的提示消息集合
	private int channelType; // 信道类型
	private int sentCount; // 已发送的短信条数
	/**
	 * On channel type 1 this is one higher than totalCount minus sentCount, to cover the extra
	 * free message.
	 */
	private int remainingCount; // 还需发送的短信条数
	private int totalCount; // 总共需发送的短信条数
	private String tip; // 计费提示信息
	private String tipTitle; // 计费主短信提示标题
	private String tipBody; // 计费主短信内容

	// 以下为,当计费信道为精确信道且尚未发送短信时,这两项数据就有用了
	private String altTipTitle; // 精确信道首条短信对应的计费副短信标题
	private String altTipBody; // 精确信道首条短信对应的计费副短信内容
	private Image[] logos; // Logo图标
	private int pageIndex; // 计费提示信息页索引
	private int pageCount; // 计费提示信息页数
	private int pageSize; // 每页显示的行数
	private byte animFrame; // 动画帧
	/**
	 * 生成唯一实例
	 * 
	 * @return PaymentMenu
	 */
	public static PaymentMenu getInstance() {
		// Lazy creation without synchronization, so the first call must come from a single thread.
		if (_instance == null)
			_instance = new PaymentMenu();
		return _instance;
	}

	private PaymentMenu() {
		_visible = true;
		message = new StringBuffer(200);

		// Every cell starts as "" so loadRecords can use an empty column 0 to mean "never saved".
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 9; j++) {
				records[i][j] = "";
			}
		}
		logos = new Image[2];
		for(int i = 0, j = logos.length; i < j; i++){
			// Loads "/logo0.img" and "/logo1.img"; a missing file leaves a null slot, which
			// drawImage skips.
			logos[i] = loadImage("/logo" + i);
		}
	}

	/** 初始化参数,指定绘图对象 */
	public final void initScreen(Graphics graphics, int canvasWidth, int canvasHeight, int lineHeight) {
		this.graphics = graphics;
		// The screen is fixed at 240 by 320 regardless of the canvas arguments, which puts the
		// centre at (120, 160).
		this.screenWidth = 240;
		this.screenHeight = 320;
		this.centerX = screenWidth >> 1;
		this.centerY = screenHeight >> 1;
		this.lineHeight = lineHeight;
	}

	/** 设置子状态 */
	public final void setSubState(int subState) {
		this._subState = subState;
	}

	/**
	 * 加载计费点数据
	 * 
	 * @param index
	 *            指定计费点索引
	 * @return int
	 */
	public final int loadRecords(int index) {
		// Result codes: 0 means the point is finished ("01" in column 8), 1 means saved progress
		// exists, and -1 means no data.
		int result = -1;
		// 从记录中读取单个计费点的SMS数据
		RecordStore store = null;
		ByteArrayInputStream bais = null;
		DataInputStream dos = null;
		try {
			// 打开存储记录
			store = RecordStore.openRecordStore("dcn_" + index, true);

			// A new empty store is created on first open, which gives -1 unless the in-memory row
			// was already filled.
			if (store.getNumRecords() == 0) {
				System.out.println(">>----dcn_" + index + ",is 0");
			} else {
				bais = new ByteArrayInputStream(store.getRecord(1));
				dos = new DataInputStream(bais);

				for (int i = 0; i < 9; i++) {

					records[index][i] = dos.readUTF();

				}
			}
		} catch (Exception e) {
		}

		finally {
			try {
				if (store != null)
					store.closeRecordStore();
				if (bais != null)
					bais.close();
				if (dos != null)
					dos.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Any read error is swallowed above, so the result falls back on whatever the in-memory
		// row holds.
		if (records[index][8].equals("01"))
			result = 0;
		else if (!(records[index][0].equals("")))
			result = 1;

		return result;
	}

	/**
	 * 加载指定的计费点
	 * 
	 * @param index
	 *            指定计费点索引
	 */
	public final void selectPlan(int index) {
		selectedIndex = index;
		_subState = 0;

		// 定义求和基数,以便计算总计费金额
		String baseSum = plans[selectedIndex][2];
		// These locals shadow the fields and are only used to build the SmsInfo request.
		String payCode = "00";
		String serviceCode = "000";
		this.payCode = payCode;
		this.serviceCode = serviceCode;
		this.totalFee = baseSum;

		// Loading first lets a saved row override the fresh SmsInfo values.
		int result = loadRecords(index);
		if (result == -1) {
			// 第一次计费,构造消息,并存储入数据库
			info = SmsInfoFactory.create("APP_ID", "SUB_ID", payCode, serviceCode, totalFee);

			System.out.println("新的计费点:" + index);
			this.channelType = info.getFeeType();
			this.totalCount = info.getCount();
			this.sentCount = 0;
			// For example, a channel-1 point with 3 messages starts with remainingCount 4 (3 - 0 +
			// 1).
			this.remainingCount = totalCount - sentCount;
			if (this.channelType == 1)
				remainingCount++; // 增加一条免费短信
			this.tip = info.getTip();
			this.tipTitle = info.getTipTitle();
			this.tipBody = info.getTipBody();

			this.altTipTitle = (info.getAltTipTitle() == null) ? "" : info.getAltTipTitle();
			this.altTipBody = (info.getAltTipBody() == null) ? "" : info.getAltTipBody();

			records[index][0] = String.valueOf(channelType);
			records[index][1] = String.valueOf(totalCount);
			records[index][2] = String.valueOf(remainingCount);
			records[index][3] = tip;
			records[index][4] = tipTitle;
			records[index][5] = tipBody;
			records[index][6] = altTipTitle;
			records[index][7] = altTipBody;
			records[index][8] = "00";
			buildMessage(index);

			saveRecord(index);
		} else {
			System.out.println("载入记费点:" + index);
			// The saved strings are parsed back; column 0 to 2 must hold integers or parseInt
			// throws.
			this.channelType = Integer.parseInt(records[index][0]);
			this.totalCount = Integer.parseInt(records[index][1]);
			this.remainingCount = Integer.parseInt(records[index][2]);
			this.tip = records[index][3];
			this.tipTitle = records[index][4];
			this.tipBody = records[index][5];

			this.altTipTitle = records[index][6];
			this.altTipBody = records[index][7];

			// This inverts the saving rule: a saved remaining count of 4 with total 3 on channel 1
			// gives -1 + 1 = 0 sent.
			sentCount = totalCount - remainingCount;
			if ((channelType == 1))
				sentCount++; // 增加一条免费短信
			buildMessage(index);
		}
		this.pageIndex = 0;
		this.pageSize = 8;
		int lineCount = lines.length;
		// Ceiling division: for example, 25 lines with 8 per page gives 3 + 1 = 4 pages.
		this.pageCount = ((lineCount % pageSize) == 0) ? (lineCount / pageSize) : (lineCount / pageSize + 1);
		_subState = 0;
		_state = 1;
		_visible = true;
	}

	/** 构造提示消息 */
	private void buildMessage(int index) {
		message = null;
		message = new StringBuffer(200);
		message.append("点击\"点播\"您将");
		message.append(plans[index][0]);
		message.append(",当前存档有效.");
		message.append("信息费");
		// The channel type value is printed as the per-message price.
		message.append(String.valueOf(channelType));
		message.append("元/条,共");
		message.append(String.valueOf(totalCount));
		message.append("条,合计");
		message.append(totalFee);
		message.append("元,不含通信费,点击\"点播\"开始享受服务,返回则不扣费.客服电话:");
		message.append(" 000-00000000");
		message.append(".");
		message.append(tip);
		message.append("您已经发送");
		message.append(String.valueOf(sentCount));
		message.append("条短信,还需发送");
		message.append(String.valueOf(remainingCount));
		message.append("条短信.");
		if (this.channelType == 2)
			System.out.println("模糊通道");
		else {
			System.out.println("精确通道");
			// Only channels other than 2 get the note about the free first message, matching the
			// alt title and body being sent first.
			message.append("第一条免费短信是用来接收免费游戏信息.");
		}
		// The notice is rewrapped on every call, so counts shown after each send stay current.
		lines = splitText(message.toString(), 10);
	}

	/**
	 * 绘制
	 */
	public final void paint() {
		switch (_state) {
		case 0:
			if (_visible) {
				// Frames 0 to 19 show logo0 on white and frames 20 to 39 show logo1 on black; at
				// 40 the logos are dropped and the splash ends.
				int index = animFrame / 20;
				switch (index) {
				case 0:
					fillRect(0, 0, screenWidth, screenHeight, 0xffffffff);
					break;
				case 1:
					fillRect(0, 0, screenWidth, screenHeight, 0x00000000);
					break;
				}
				drawImage(logos[index], centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
				animFrame++;
				if (animFrame >= 40){
					logos = null;
					animFrame = 0;
					_visible = false;
				}
			}
			break;
		case 1:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			int iEndPosY = 0;
			switch (_subState) {
			case 0:
				// The end index is clamped to lines.length so the last page can be partial.
				iEndPosY = (pageIndex + 1) * pageSize > lines.length ? lines.length : (pageIndex + 1) * pageSize;
				for (int i = pageSize * pageIndex; i < iEndPosY; i++) {
					// The page offset term cancels the absolute row, so every page starts drawing
					// at y = lineHeight with a step of lineHeight + 2.
					drawText(lines[i], centerX, lineHeight + i * (lineHeight + 2) - pageIndex * pageSize * (lineHeight + 2), 0xffffffff, Graphics.TOP
							| Graphics.HCENTER);
				}
				drawText("<<" + (pageIndex + 1) + "/" + pageCount + ">>", centerX, screenHeight - 4, 0xffffffff, Graphics.BOTTOM | Graphics.HCENTER);
				drawText("点播", 4, screenHeight - 4, 0xffffffff, Graphics.BOTTOM | Graphics.LEFT);
				drawText("返回 ", screenWidth - 4, screenHeight - 4, 0xffffffff, Graphics.BOTTOM | Graphics.RIGHT);

				break;
			case 1:
				graphics.setColor(0xffffffff);
				graphics.drawString("发送中...", centerX, centerY, Graphics.TOP | Graphics.HCENTER);
				// The sender's answer (pollSendResult): 2 all sent, 4 more to send; -1 keeps waiting.
				int sendResult = pollSendResult();
				if (sendResult != -1)
					_subState = sendResult;
				break;
			case 2:
				graphics.setColor(0xffffffff);
				drawWrappedText("发送成功,欢迎访问 games.example 下载更多！", 7, centerX, centerY - lineHeight / 2, 16711680, Graphics.TOP | Graphics.HCENTER, false);
				drawText("返回 ", screenWidth - 4, screenHeight - 4, 0xffffffff, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			case 3:
				graphics.setColor(0xffffffff);
				graphics.drawString("发送失败,是否重试? ", centerX, centerY, Graphics.TOP | Graphics.HCENTER);
				drawText("是", 4, screenHeight - 4, 0xffffffff, Graphics.BOTTOM | Graphics.LEFT);
				drawText("否 ", screenWidth - 4, screenHeight - 4, 0xffffffff, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			case 4:
				graphics.setColor(0xffffffff);
				drawWrappedText("恭喜你成功发送 " + sentCount + "条短信,返回继续发送", 7, centerX, centerY - lineHeight / 2, 0xffffffff, Graphics.TOP | Graphics.HCENTER, true);
				drawText("返回 ", screenWidth - 4, screenHeight - 4, 0xffffffff, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	/** 设置发送结果 */
	public static void setSentFlag(boolean iSentFlag) {
		sentFlag = iSentFlag;
	}

	/** 获得发送标志 */
	public static boolean getSentFlag() {
		return sentFlag;
	}

	/**
	 * 获得发送标志
	 * 
	 * @return 发送结果索引
	 */
	public final int pollSendResult() {
		int result = -1;
		// The sender's static flag is cleared again after processing, so each send is counted
		// once.
		if (SmsSender.wasSent()) {
			sentCount++;
			// For example, a channel-1 point with total 3 goes after the first send to sentCount 1
			// and remaining 3 - 1 + 1 = 3.
			remainingCount = totalCount - sentCount;
			if (channelType == 1)
				remainingCount++;
			if (remainingCount == 0) {
				// 标识为"YES"的计费点记录为已完成, 否则重新计数
                 if(plans[selectedIndex][1].equals("YES")) {
                	 records[selectedIndex][8] = "01";
                 }
                 else{
                	 // A "NO" plan is repeatable, so its counters restart and the saved remaining
                	 // count is reset.
                	 sentCount = 0;
                	 remainingCount = totalCount;
                	 if (channelType == 1)
             			remainingCount++;
                	 records[selectedIndex][2] = String.valueOf(remainingCount);
                 }
				
				result = 2;
				setSentFlag(true);
				saveRecord(selectedIndex);
				SmsSender.resetSent(false);
			} else {
				// Progress is saved before the notice is rebuilt, so a restart resumes with the
				// same remaining count.
				records[selectedIndex][2] = String.valueOf(remainingCount);
				result = 4;
				saveRecord(selectedIndex);
				buildMessage(selectedIndex);
				SmsSender.resetSent(false);
			}
		}
		return result;
	}

	/** 获得消息框显示 */
	public final boolean getVisible() {
		return _visible;
	}

	/** 设置消息框显示 */
	public final void setVisible(boolean visible) {
		_visible = visible;
	}

	/**
	 * 画自动换行的标签
	 * 
	 * @param string
	 *            输入字符串
	 * @param maxCharsPerLine
	 *            每行字符数
	 * @param xOffset
	 *            x偏移
	 * @param yOffset
	 *            y偏移
	 * @param labelColor
	 *            标签颜色
	 * @param isCenterAlign
	 *            是否居中对齐
	 */
	private void drawWrappedText(String string, int maxCharsPerLine, int xOffset, int yOffset, int labelColor, int anchor, boolean isCenterAlign) {
		int lastIndex = string.length();
		// Ceiling of length over maxCharsPerLine: a 30-character string at 7 per line gives 5
		// lines.
		int labelLineCount = (lastIndex % maxCharsPerLine == 0) ? (lastIndex / maxCharsPerLine) : (lastIndex / maxCharsPerLine) + 1;
		for (int i = 0; i < labelLineCount; i++) {
			if (isCenterAlign) {
				// The centred branch ignores the offsets and spreads the lines around centerY by
				// half the total block height.
				drawText(string.substring(i * maxCharsPerLine, ((i + 1) * maxCharsPerLine > lastIndex) ? lastIndex : (i + 1) * maxCharsPerLine), centerX, centerY + i * lineHeight - labelLineCount * lineHeight / 2,
						labelColor, Graphics.TOP | Graphics.HCENTER);
			} else {
				drawText(string.substring(i * maxCharsPerLine, ((i + 1) * maxCharsPerLine > lastIndex) ? lastIndex : (i + 1) * maxCharsPerLine), xOffset, yOffset + i * lineHeight,
						labelColor, Graphics.TOP | Graphics.HCENTER);
			}

		}

	}

	/** 键按下事件 */
	public final void onKeyPressed(int keyCode) {
		_keyCode = keyCode;
		switch (_state) {
		case 1:
			switch (_subState) {
			case 0:
				if (_keyCode == '4'/* LEFT */|| _keyCode == -3/* 左方向键 */) {
					// Adding pageCount before subtracting wraps page 0 back to the last page, for
					// example (0 + 4 - 1) % 4 = 3.
					pageIndex = (pageIndex + pageCount - 1) % pageCount;
				} else if (_keyCode == '6'/* RIGHT */|| _keyCode == -4) {
					pageIndex = (pageIndex + 1) % pageCount;
				}

				// On exact channels the first send uses the alternate title and body, and later
				// sends use the main ones.
				if (_keyCode == -6 /* 左软键 */) {
					if (channelType == 2)
						startSend(tipTitle, tipBody);
					else {
						if (sentCount == 0) {
							startSend(altTipTitle, altTipBody);
						} else {
							startSend(tipTitle, tipBody);
						}
					}
				} else if (_keyCode == -7) {
					// Back on billing point 0 asks the application to exit, while other points
					// just hide the screen.
					switch (selectedIndex) {
					case 0:
						exitRequested = true;
						break;
					default:
						_visible = false;
					}
				}
				break;
			case 3:
				if (_keyCode == -6 /* 左软键 */)
					_subState = 0;
				else if (_keyCode == -7) {
					if (selectedIndex == 0)
						exitRequested = true;
					else
						_visible = false;
				}
				break;
			case 2:
				if (_keyCode == -7) /* 右软键 */
					_visible = false;

				break;
			case 4:
				if (_keyCode == -7)
					_subState = 0;
				break;
			}
			break;
		}
		_keyCode = 0;
	}

	/** 开始发送 */
	private void startSend(String contactNumber, String sendMsg) {
		// The sub-state is set before the thread starts, so the next paint already polls for the
		// result.
		_subState = 1;
		new SendThread(this, contactNumber, sendMsg).start();
	}

	/** 保存已发送的数据 */
	private void saveRecord(int record) {
		RecordStore store = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;

		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			// 打开存储记录
			// 如果有记录则打开,如果没有则创建
			store = RecordStore.openRecordStore("dcn_" + record, true);

			for (int i = 0; i < 9; i++) {
				dos.writeUTF(records[record][i]);
			}

			byte record2[] = baos.toByteArray();
			// 记录已经存在则更新
			if (store.getNumRecords() == 0)
				store.addRecord(record2, 0, record2.length);
			else
				store.setRecord(1, record2, 0, record2.length);
			System.out.println(">>---------writeSMSData Success!!!");
		} catch (Exception ex) {
			ex.printStackTrace();

		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
				if (baos != null)
					baos.close();
				if (dos != null)
					dos.close();
			} catch (Exception ex) {
				System.out.println("------------------------------");
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 文本分割
	 * 
	 * @param s
	 *            指定字符串
	 * @param i
	 *            每行显示的字符数
	 * @return String[] 分割后的字符串数组
	 */
	private static String[] splitText(String s, int i) {
		int len = s.length();
		int start = 0;
		String dest = "";
		Vector o = new Vector();
		char c;
		for (int j = 0; j < len; j++) {
			c = s.charAt(j);
			dest += c;
			start++;
			// Cuts every i characters: "abcdefghijkl" with i = 10 gives "abcdefghij" and "kl".
			if (start == i) {
				o.addElement(dest);
				start = 0;
				dest = "";
			}
		}
		// dest is never null here, so the remainder is always added, even when it is empty.
		if (dest != null) {
			o.addElement(dest);
		}
		String[] s1 = new String[o.size()];
		o.copyInto(s1);
		return s1;
	}

	/**
	 * 读取图片
	 * 
	 * @param fileName
	 *            指定文件名
	 * @return Image
	 */
	private  static Image loadImage(String fileName) {
		try {
			// The ".img" suffix is appended to the given path.
			return Image.createImage(fileName + ".img");
		} catch (IOException e) {
			System.out.println(">>----------loadImage:" + fileName + ",is not exist!");
		}
		return null;
	}

	/** 设置颜色 */
	private void setColor(int color) {
		graphics.setColor(color);
	}

	/** 填充矩形 */
	private void fillRect(int x, int y, int width, int height, int color) {
		setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	/** 绘制图片 */
	private void drawImage(Image img, int x, int y, int anchor) {
		if (img == null) {
			System.out.println(">>-------drawImage: img is null");
			return;
		}
		graphics.drawImage(img, x, y, anchor);
	}

	/** 绘制文字 */
	private void drawText(String string, int x, int y, int color, int anchor) {
		if (string == null) {
			System.out.println(">>---drawString");
			return;
		}
		setColor(color);
		graphics.drawString(string, x, y, anchor);
	}
}
