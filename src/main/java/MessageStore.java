import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 短信计费：setType 选定购买项，loadResult 发送购买短信。
 * 1 金币 2 技能 3 复活 4 3倍经验 5 3倍掉率 6 升级礼包 7 正版激活
 */
public class MessageStore {
	/** 计费短信的接收号码 */
	private static final String address = "sms://10666000";
	/** 购买项的说明，显示在"已发送N条信息"之前 */
	static String senderName = "";
	/** 购买成功的提示 */
	static String inboxText = "";
	/** 购买失败的提示 */
	static String failText = "";
	private static final String[] offers = { "", "购买2000金币", "开通技能", "原地复活，生命和体力全满", "开通3倍经验", "开通3倍掉率", "购买升级礼包，立即升5级", "激活正版游戏" };
	private int type = 0;

	public void setType(int type) {
		this.type = type;
		senderName = offers[type] + "，信息费2元，需发送1条短信，";
		inboxText = offers[type] + "成功！";
		failText = offers[type] + "失败，短信未能发送，请重试或返回。";
	}

	/** 发送购买短信：0 已发送 1 用户拒绝 2 网络未发送 -1 其他失败 */
	public byte loadResult() {
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open(address);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText("DJL" + type);
			connection.send(message);
			GameCanvas.messageCount++;
			return 0;
		} catch (SecurityException e) {
			return 1;
		} catch (IOException e) {
			return 2;
		} catch (Exception e) {
			return -1;
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
