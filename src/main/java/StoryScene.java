/*
 * StoryScene runs the game's scripted cutscenes and their dialogue, keyed by the static sceneId.
 * Values below 41 pick a row of dialogueText and sceneScripts; ids in the 100s and 1000s pick an
 * animation step that paintScene advances by one frame per call. Dialogue lines are wrapped to the
 * dialog box, split into three-row pages and typed out by drawTypewriterText, while
 * advanceDialogue steps through pages and lines. Animation steps move GameWorld's sprites or
 * camera and, on reaching a target position or last frame, set the next sceneId, often starting a
 * ScriptThread. Most state is static so the thread classes, setDialogue and the painting code
 * share it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StoryScene {
   /**
    * Runs from 20 to 0 and back; in the grid wipes each 40-pixel cell gets a black square inset by
    * this value and 2*(20-value) wide, so 20 draws nothing and 0 covers the cell.
    */
   public int transitionPhase = 20;
   /**
    * While true, paintScene draws only the sliding progress bar and reads no scene or dialogue
    * state.
    */
   public static boolean loading = false;
   /**
    * Makes the fade-out branch of drawIntroFade hand over to scene 1002 just once.
    */
   public static boolean intermissionDone = false;
   /**
    * X of the progress block; grows 5 pixels per paint and wraps to 0 past the screen width.
    */
   private int barX = 0;
   /**
    * Values below 41 index dialogueText and sceneScripts; larger values pick an animation branch
    * in paintScene, and sceneIndex maps some ids to quest steps.
    */
   public static short sceneId = 0;
   /**
    * Page of the current line now shown; reset to 0 for each new line.
    */
   private static int pageIndex;
   /**
    * Position of the current line within dialogueText[sceneId]; also indexes sceneScripts[sceneId]
    * to pick the speaker.
    */
   private static int lineIndex;
   /**
    * Despite the name, counts whole rows of the current page already revealed; the row at this
    * index is the one being typed.
    */
   public static int charsShown = 0;
   /**
    * Number of characters of the row being typed that are drawn in the text color; the character
    * at this offset is drawn in the cursor color.
    */
   private static int charOffset = 0;
   /**
    * Set once every row of the page is shown, so the next advanceDialogue call moves on instead of
    * revealing the rest.
    */
   private static boolean lineComplete = false;
   private static String[] lines;
   /**
    * Rows of the current line grouped into pages of at most three; several dialogue branches skip
    * the dialog box while this is null.
    */
   public static String[][] pages;
   static Image dialogBox = null;
   /**
    * Parallel to spriteIds: portraits[i] is the image for speaker id spriteIds[i], or null when
    * that id has none.
    */
   private Image[] portraits;
   private int[] spriteIds;
   public Monster mainSprite;
   /**
    * Speaker id of the current line, read from sceneScripts; picks the coloured name label and the
    * portrait.
    */
   private static byte speaker = 0;
   /**
    * Two bandit sprites made by createBanditSprites and driven by the bandit ambush steps.
    */
   private Monster[] effectSprites;
   Monster[] enemies;
   GameWorld world;
   private static boolean fadingIn = true;
   /**
    * drawEnemies runs its one-shot leader animation check only while this is true.
    */
   private boolean enemiesActive;
   /**
    * One row per dialogue scene; entry k is the speaker id of dialogueText[scene][k], so both rows
    * must keep the same length.
    */
   public byte[][] sceneScripts;
   /**
    * Each line begins with its speaker label, which drawSpeakerName redraws in its own color at
    * the same spot.
    */
   public final String[][] dialogueText;
   /**
    * Short quest-step labels indexed by sceneIndex(); stepDescriptions holds the matching long
    * text at the same index, 26 entries each.
    */
   public static String[] stepLabels = new String[]{"寻找师兄", "消灭山贼", "告知村长", "消灭山贼", "回复村长", "领取奖励", "等待任务", "寻找玉佩", "营救红菱", "消灭绿林", "寻找玉佩", "寻找玉佩", "回复江湖人", "寻找师兄", "消灭杀手", "回复师兄", "寻找天罗三", "寻找道具", "消灭天罗三", "回复师傅", "查询真凶", "查询真凶", "查询真凶", "狙杀真凶", "师傅召唤", "剧终！"};
   public static String[] stepDescriptions = new String[]{"    前往黄山剑派寻找师兄下落。", "    消灭红名剑派外所有的山贼。", "    你前往小桑村，将山贼打伤的村民的事告诉老村长。", "    前往西山剿灭山贼，除掉山贼头目和山贼王。", "    已经杀了山贼王，快回小桑村报告村长。", "    到客栈休息一晚。领取村长的奖励。", "    寻找江湖人，并与之对话。", "    穿过青竹林，前往金兵大营，取回玉佩交给小桑村客栈的江湖人。", "    到绿林山寨找到红绫。", "    打败所有绿林好汉，带琳琳离开山寨。", "    离开此地，前往金兵大营，取回玉佩。", "    离开此地，前往金兵大营，取回玉佩。", "    交还玉佩给江湖人。", "    前去云阳城打探师兄的消息。", "    前去乱石岗消灭杀手，并找到一块密令。", "    密令已到手，先回复清风阳师兄。", "    前往武陵山，询问天罗三，调查杀手线索。", "    给天罗三准备500金子、10个灵狐丹、一个西域乾坤镜、一张貂皮", "    杀死天罗三，为师兄报仇", "    回师门，将调查到的事实告诉师傅。", "    前往黄山剑派参加比武并找出杀手雇主。", "    前往黄山剑派参加比武并找出杀手雇主。", "    前往黄山剑派参加比武并找出杀手雇主。", "    杀死玄风，为武林除害。", "    前往剑派大厅，听师傅教诲。", "    剧终！"};

   /**
    * Builds the script tables, raises loading and starts a ScriptThread, then loads the shared
    * dialog box image.
    */
   public StoryScene(GameWorld world) {
      this.transitionPhase = 20;
      this.barX = 0;
      this.portraits = null;
      this.spriteIds = null;
      this.mainSprite = null;
      this.effectSprites = null;
      this.enemies = null;
      this.enemiesActive = true;
      this.sceneScripts = new byte[][]{{(byte)0, (byte)1, (byte)0, (byte)1, (byte)0, (byte)1}, {(byte)2, (byte)0, (byte)2}, {(byte)1}, {(byte)3, (byte)0, (byte)3, (byte)0, (byte)3}, {(byte)4}, {(byte)3, (byte)0}, {(byte)3, (byte)0}, {(byte)3, (byte)5, (byte)0}, {(byte)1, (byte)0, (byte)1, (byte)0, (byte)1, (byte)0, (byte)1, (byte)0}, {(byte)6, (byte)0, (byte)6, (byte)1, (byte)6, (byte)11}, {(byte)1}, {(byte)6}, {(byte)0, (byte)1, (byte)7, (byte)0, (byte)8, (byte)1, (byte)0, (byte)9}, {(byte)10, (byte)0, (byte)10, (byte)0, (byte)11}, {(byte)11}, {(byte)10, (byte)11}, {(byte)12, (byte)12, (byte)5}, {(byte)13, (byte)0, (byte)13, (byte)1, (byte)13, (byte)0, (byte)11}, {(byte)14, (byte)1}, {(byte)0, (byte)11}, {(byte)15, (byte)0, (byte)1, (byte)15, (byte)0, (byte)14}, {(byte)15}, {(byte)1, (byte)11}, {(byte)1}, {(byte)1}, {(byte)0, (byte)13, (byte)1, (byte)13, (byte)1, (byte)0, (byte)13, (byte)11}, {(byte)1}, {(byte)0, (byte)16, (byte)11}, {(byte)11}, {(byte)16, (byte)1}, {(byte)0, (byte)0, (byte)11}, {(byte)17, (byte)0, (byte)17, (byte)11}, {(byte)0, (byte)17, (byte)0, (byte)17}, {(byte)17, (byte)0, (byte)17, (byte)0, (byte)17}, {(byte)0, (byte)11}, {(byte)3, (byte)11}, {(byte)1, (byte)0, (byte)1}, {(byte)18, (byte)0, (byte)18, (byte)11}, {(byte)0, (byte)19, (byte)0}, {(byte)0, (byte)1, (byte)0, (byte)15, (byte)1}, {(byte)0, (byte)1, (byte)0, (byte)1, (byte)0, (byte)1, (byte)15, (byte)20}};
      this.dialogueText = new String[][]{{"清风月：怎么了小师妹，看你愁眉不展，在想什么呢？", "红菱：你真的想听吗？", "清风月：想。", "红菱：你要先答应我，我才讲。", "清风月：什么嘛，还没讲，就叫我答应。", "红菱：一点诚意都没有，不讲啦。"}, {"红名剑派弟子：二师兄，师傅叫你呢，快去大堂吧。", "清风月：什么事啊。", "红名剑派弟子：不知道，好像不是小事。"}, {"红菱：哈，看来你又闯什么祸惹师傅生气了，我也瞧瞧热闹去。"}, {"太虚真人：这么久才来，叫你过来就这么费事吗？", "清风月：弟子不敢，弟子听到传唤就马上过来了。", "太虚真人：八月十五日就要和黄山剑派弟子比武了，有没有好好练习为师所传授的秘籍。", "清风月：弟子每日练习，未曾怠慢。", "太虚真人：你的步伐比别人快，顶多只能超过别人。别人走路，你骑马奔驰，才能超过别人成为超人，方式比努力更重要，懂不懂啊？你二位师弟近来武功进步神速，你和他们切磋一下吧。"}, {"教学提示：按住“2”“4”“6”“8”进行移动，按“5”攻击，按“*”切换技能；按#使用技能"}, {"太虚真人：恩，不错。你攻守兼备，内力十足，看来平日应该是勤加苦练了，一招一式还真打出了为师年轻时代的风范，哈哈哈…", "清风月：弟子功力尚浅，还应勤加练习。（哇。师傅夸我噢！）"}, {"太虚真人：平时的功力都在一招一式上了，最近可是偷懒了？", "清风月：二位师弟果然进步神速，日后不敢再懈怠。"}, {"太虚真人：今日找你前来，是有要事交代。黄山剑派的无风长老是为师早年时结交的义兄，前不久竟被人暗杀，数月之前为师派遣你大师兄前往黄山慰问并调查此事，如今已有半年之久，杳无音信。你今日启程，前往黄山找寻你大师兄的下落。这是我派弟子的佩剑和装束，拿去吧。", "系统提示：得到侠少剑1把，师门道袍1件，金创药2瓶。", "清风月：徒儿就此告别，师傅保重。"}, {"红菱：且慢！我要跟你一起去闯荡江湖，二师兄。", "清风月：小师妹，那不是闹着玩的，很危险的。", "红菱：怎么，你很讨厌我吗？刚才还说我提的要求都答应呢，你骗人，你骗人。", "清风月：…… 可是师傅他老人家会不会答应？", "红菱：师傅已经答应了，笨蛋！", "清风月：呃，跟着我也不错，以后问路打尖住店洗衣服的事情就交给你了哈。", "红菱：好啊，原来你想找个贴身佣人啊，咚！咚！咚！", "清风月：嗷，啊，疼啊！"}, {"山贼：我们虽然是贼，但是我们不说假话，我们最大的爱好就是把别人的东西变成我们自己的东西。 ", "清风月：比如呢？", "山贼：银子，房子，车子，马子，任君挑选。", "红菱：嘻嘻，这个嘛，我回去开个会商量一下先。", "山贼：少废话，交钱不杀。", "任务提示：杀死所有的山贼。"}, {"红菱：前面好像有人！"}, {"山贼：叫你不老实交出来。我们走。"}, {"清风月：怎么回事？", "红菱：还活着。大叔，你醒醒。", "难民甲：还给我，还给我。", "清风月：大叔，刚才是怎么回事？", "难民乙：我们是前面小桑村的，今年庄稼刚收了，就被他们抢了。我一家老小怎么活啊。唉。。。", "红菱：真是可恶，一帮害群之虫，只知道欺负无辜的老百姓。", "清风月：别让我遇上了，不然一定不放过他们！", "难民丙：少侠帮忙去去小桑村，把这里的情况告诉我们的老村长。"}, {"老村长：什么？想不到他们下手这么狠！", "清风月：这伙人什么来历？", "老村长：自从前年起，西山上突然出现了许多山贼，他们每年都要到村里来勒索钱粮，今年兵祸不断，朝廷苛捐杂税多如牛毛，山贼们竟然直接抢劫了。少侠能替我们除掉西山的山贼吗？", "清风月：这事就包在我身上了。", "任务提示：前往西山山洞，杀死山贼王。"}, {"任务提示：已经杀了山贼王，快回小桑村报告村长。"}, {"老村长：果然英雄出少年，替我们村解除了大患。少侠如不嫌弃，请到客栈休息一晚。", "任务提示：到客栈休息一晚。"}, {"客栈掌柜：少侠辛苦了，您的客房已经准备好。", "客栈掌柜：这是村民们连夜赶制的东西，都是些自家做的东西，少侠一定要收下。", "系统提示：得到10个山茶和10个干粮。  山茶效果：内力加满/干粮效果：生命加满"}, {"江湖人：少侠可是红名剑派弟子？巧的很，半个月前见过一个跟你一样打扮的人呢。", "清风月：在下正是。敢问兄台，你是在哪里看到的？", "江湖人： 这个嘛。你要是肯去金兵大营帮我找到一个玉佩的话，我就告诉你。", "红菱：你这是敲诈，金兵大营那跟鬼门关一样，你要害死我们啊。", "江湖人：在下实在是有难言之隐，我素知红名剑派的人身手不凡，如能取回那东西，我死也瞑目了。", "清风月：我们一定办到。", "任务提示：穿过青竹林，前往金兵大营，取回玉佩交给小桑村客栈的江湖人。"}, {"绿林好汉：什么人？擅闯青竹林者死！", "红菱：什么绿林好汉，全是些绿林匪盗，看我来收拾你们。"}, {"清风月：不好！红绫，小心有诈！", "任务提示：到绿林山寨找到红绫。"}, {"琳琳：姐姐救我，姐姐救我……", "清风月：红绫？你没事吧？她是谁？为什么在这里？", "红菱：我没事，她叫琳琳，去年被山寨的人带到这儿来的。", "琳琳：我看姐姐不像那些人那么凶，就知道你一定是外面来的好人，我一直想离开，可是他们。。。。呜呜呜。", "清风月：好吧，我们带你一起走。", "绿林好汉：你们当这里是哪里！想走就走吗！看你们也不像是来买山寨产品的！受死吧！"}, {"琳琳：清风哥哥，红菱姐，我知道你们要去金兵大营，我武功差，只会拖累你们，我去小桑村等你们回来，如果平安回来的话，一定到小桑村找我哦。"}, {"红菱：真是个懂事的女孩。", "任务提示：离开此地，前往金兵大营，取回玉佩。"}, {"红菱：小心，别被金兵看到了！"}, {"红菱：赶快回到小桑村，把玉佩给江湖人吧。"}, {"清风月：玉佩我找回来了，你看是不是这个？", "江湖人：不错，就是这个。", "红菱：为了拿回这破玉佩，我差点没命啦。", "江湖人：唉，此玉佩原是我与婉儿的定情信物，可不想她被金兵掳走，我曾冒死前往欲将她救出，险些丧命，这玉佩就丢失在那里了。", "红菱：原来是个痴情郎，如果有一天我死了，清风哥，你也要这样想着我啊。", "清风月：不要说这不吉利的话。兄台，我师兄是在哪里？", "江湖人：前不久，我在云阳城跟他有一面之交，你去那里或许能有一些消息。我知道的就这么多了，我也要下了88888888", "任务提示：前去云阳城打探师兄的消息。"}, {"红菱：清风哥，快看前面。"}, {"清风月：大师兄！大师兄！", "清风阳：师弟，快去追那些杀手，他们是杀害无风长老的人，找到他们手里的密令，快，快去。", "任务提示：清风阳告诉你去追击已逃往乱石岗的杀手，找到一块密令。"}, {"任务提示：密令已到手，先回复清风阳师兄。"}, {"清风阳：我跟这群人交手多日，从密令来看，可能来自南方的杀手组织天罗门，你们去武陵山找到他们的头目天罗三调查此事，完结之后务必回师门禀报结果。", "红菱：大师兄！大师兄！"}, {"清风月：想不到大师兄一生豪迈，竟死在无名杀手刀下。", "清风月：大师兄，我们一定为你报仇。", "任务提示：前往武陵山，调查杀手线索。"}, {"天罗三：本爷坐不更名，行不改姓，天罗门老大天罗三，你小子找本大爷啥事？", "清风月：实不相瞒，黄山剑派无风长老前不久被杀，我师兄前往慰问之时竟也遭人暗算，我在杀手身上找到这块牌子，这可是你们所为？", "天罗三：本大爷拿钱才做事，不拿钱不做事。要想知道，先拿500金子。", "任务提示：给天罗三准备500金子"}, {"清风月：你要的东西都齐了。", "天罗三：明人不做暗事，那无风老儿确实是我天罗三杀的，本大爷拿钱办事，光明正大，有什么不对？", "清风月：是谁指使你干的？", "天罗三：老规矩，拿500金来。"}, {"天罗三：那雇主紫衣青冠，佩戴长剑，武功应该不低，其它的本大爷就不知道了，也懒得去管。", "清风月：这么说我大师兄也是那人叫你们去杀的？", "天罗三：我管他是谁的大师兄小师妹。", "清风月：杀我同门，拿命来！", "天罗三：哈，来真的？"}, {"清风月：现在该回去禀报师傅了。", "任务提示：回师门，将调查到的事实告诉师傅。"}, {"太虚真人：据天罗三所言，雇主应是黄山剑派高手，堂堂黄山剑派，怎会雇人杀同门、诛友人，其中恐有蹊跷。比武时日也快到了，你尽快去黄山剑派。", "任务提示：前往黄山剑派参加比武并找出杀手雇主。"}, {"红菱：黄山剑派怎么连个人影都没有？", "清风月：看来是发生了什么大事。", "红菱：最好找到掌门，去门派大堂看看吧。"}, {"天风上人：如我没猜错的话，少侠定是红名剑派的清风月吧，日前惊闻你师兄自我派离开后遭人陷害，此事当真？", "清风月：一点不假，不过据我们调查，这是有人雇凶杀人，包括无风长老的死，而且，而且这个雇主可能来自黄山剑派啊。", "天风上人：唉，看来只有这样了。我派家门不幸，出了玄风这样的狂徒，一心想要通过比武独霸武林，无风长老一直反对，前不久莫名暴毙。我已经将玄风逐出师门，不再是我派门人。他欠下红名剑派一条命，你自去后山将其手刃，为武林除一祸害，你我两派也算是两清了。", "任务提示：前往后山，击败玄风。"}, {"清风月：玄风老儿，无风长老可是你杀的？", "玄风：哪儿来的毛孩，一边呆着去。", "清风月：可恶，拿命来。"}, {"清风月：我说不该来这儿是因为你已是将死之人。我说把剑留下，你却要给我一条命。", "红菱：清风哥，接下来是不是要去找黄山剑派的弟子比武呢？", "清风月：杀死玄风之前我想，这场比武不过是玄风这种野心家的阴谋，只会挑起纷争，而他却坐收渔利。如今还比什么武呢，留此剑无用，不如断之。", "琳琳：清风哥，红菱姐，你们要是不想闯荡江湖了，那么要不要去我小时候住过的地方，我常常梦到那里。", "红菱：好主意。"}, {"清风月：等等！", "红菱：怎么了？", "清风月：红菱，我们临下山之前你不是有话要说吗？", "红菱：那你先答应我。", "清风月：好，都最后一集了，没什么不得了。", "红菱：很好！那下一季再说你听吧！", "琳琳：清风哥，你的剑貌似只是弯了而已……", "众人：囧囧囧囧囧囧"}};
      this.world = world;
      this.loading = true;
      this.startScriptThread();
      this.loadDialogBox();
   }

   /**
    * The box image is shared by all instances; on an IOException the trace is printed and
    * dialogBox keeps its earlier value.
    */
   public static void loadDialogBox() {
      try {
         dialogBox = Image.createImage("/map/dialog.png");
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Starts a new ScriptThread on this scene for every call; callers set sceneId first so the
    * thread finds the new scene.
    */
   public void startScriptThread() {
      (new ScriptThread(this)).start();
   }

   /**
    * Handles the first monster of type -107 over two calls: the first sets its hp to 0 and
    * sequence 12, the next removes it and begins scene 30.
    */
   private void handleEnemyDown() {
      for(int i = 0; i < this.world.monsters.length; ++i) {
         if (this.world.monsters[i].getType() == -107) {
            if (this.world.monsters[i].getHp() > 0) {
               this.world.monsters[i].setHp(0);
               this.world.monsters[i].setSequence(12);
            } else {
               this.world.removeMonster(this.world.monsters[i]);
               sceneId = 30;
               this.startScriptThread();
            }
            // Breaking right after the first match keeps the loop from running on after
            // removeMonster has changed the array.
            break;
         }
      }

   }

   /**
    * Places a bandit on every map cell holding 11, at ((col+1)*24, (row+1)*24), so the cell at row
    * 2, column 3 gets (96, 72).
    */
   void loadStage() {
      Sprite banditSprite = new Sprite("/sprite/shanzeitou.db");

      for(int row = 0; row < GameWorld.mapLayout.length; ++row) {
         for(int col = 0; col < GameWorld.mapLayout[row].length; ++col) {
            if (GameWorld.mapLayout[row][col] == 11) {
               // All bandits share one Sprite, and the index passed is the current array length,
               // which is the slot appendMonster puts it in.
               Monster bandit = new Monster(this.world, banditSprite, GameWorld.mapLayout[row][col], this.world.monsters.length);
               bandit.setPos((col + 1) * 24, (row + 1) * 24);
               bandit.setSequence(1);
               this.world.monsters = this.world.appendMonster(this.world.monsters, bandit);
            }
         }
      }

      // With no companion yet, the first monster of type -106 becomes it, retyped to 2 and marked
      // allied.
      if (GameWorld.companion == null) {
         for(int i = 0; i < this.world.monsters.length; ++i) {
            if (this.world.monsters[i].getType() == -106) {
               GameWorld.companion = this.world.monsters[i];
               this.world.monsters[i].setType(2);
               this.world.monsters[i].setAllied(true);
               break;
            }
         }
      } else {
         this.world.refreshHero();
      }

      // Clears GameWorld's pending-spawn flag once the stage's monsters are in place.
      GameWorld.spawnPending = false;
   }

   /**
    * Replaces any earlier pair; index 0 is read from the first sprite file and index 1 from the
    * second, both starting on sequence 2 at fixed map spots.
    */
   public void createBanditSprites() {
      this.effectSprites = new Monster[2];
      this.effectSprites[0] = new Monster(this.world, "/sprite/shanzeitou.db", 0, 0);
      this.effectSprites[0].setSequence(2);
      this.effectSprites[0].setPos(168, 312);
      this.effectSprites[1] = new Monster(this.world, "/sprite/shanzei.db", 0, 0);
      this.effectSprites[1].setSequence(2);
      this.effectSprites[1].setPos(173, 336);
   }

   /**
    * Does nothing while GameWorld reports skipping.
    */
   private void startSceneThread() {
      if (GameWorld.isSkipping()) {
         ;
      } else {
         (new SceneThread(this)).start();
      }
   }

   /**
    * Gathers the scene's distinct speaker ids in first-seen order, so scene 1 with {2, 0, 2}
    * yields spriteIds {2, 0}, then loads one portrait per id.
    */
   private void loadPortraits() {
      int i = 0;
      this.spriteIds = new int[1];
      this.spriteIds[0] = this.sceneScripts[sceneId][0];

      for(int entry = 1; entry < this.sceneScripts[sceneId].length; ++entry) {
         boolean isNew = true;

         for(int known = 0; known < this.spriteIds.length; ++known) {
            if (this.sceneScripts[sceneId][entry] == this.spriteIds[known]) {
               isNew = false;
               break;
            }
         }

         if (isNew) {
            this.spriteIds = this.appendInt(this.spriteIds, this.sceneScripts[sceneId][entry]);
         }
      }

      this.portraits = new Image[this.spriteIds.length];

      for(i = 0; i < this.spriteIds.length; ++i) {
         this.portraits[i] = this.loadPortrait(this.spriteIds[i]);
      }

   }

   /**
    * Returns a copy one slot longer with value last; null counts as empty, so appendInt(null, 5)
    * gives {5} and {2} plus 0 gives {2, 0}.
    */
   public int[] appendInt(int[] array, int value) {

      int[] result;
      if (array == null) {
         result = new int[1];
      } else {
         result = new int[array.length + 1];
      }

      if (array != null) {
         System.arraycopy(array, 0, result, 0, array.length);
      }

      result[result.length - 1] = value;
      return result;
   }

   /**
    * Maps a speaker id to an entry of the portrait archive; ids 4, 5, 11, 16 and any unlisted id
    * give null, so no portrait is drawn for them.
    */
   private Image loadPortrait(int id) {
      Image image = null;
      switch(id) {
      case 0:
         image = this.loadPackedImage("/touxiang.rar", 14);
         break;
      case 1:
         image = this.loadPackedImage("/touxiang.rar", 18);
         break;
      case 2:
         image = this.loadPackedImage("/touxiang.rar", 7);
         break;
      case 3:
         image = this.loadPackedImage("/touxiang.rar", 6);
         break;
      case 4:
      case 5:
      case 11:
      case 16:
      default:
         break;
      // Ids 6 and 14 share entry 4, and ids 8 and 10 share entry 12.
      case 6:
         image = this.loadPackedImage("/touxiang.rar", 4);
         break;
      case 7:
         image = this.loadPackedImage("/touxiang.rar", 11);
         break;
      case 8:
         image = this.loadPackedImage("/touxiang.rar", 12);
         break;
      case 9:
         image = this.loadPackedImage("/touxiang.rar", 10);
         break;
      case 10:
         image = this.loadPackedImage("/touxiang.rar", 12);
         break;
      case 12:
         image = this.loadPackedImage("/touxiang.rar", 19);
         break;
      case 13:
         image = this.loadPackedImage("/touxiang.rar", 17);
         break;
      case 14:
         image = this.loadPackedImage("/touxiang.rar", 4);
         break;
      case 15:
         image = this.loadPackedImage("/touxiang.rar", 16);
         break;
      case 17:
         image = this.loadPackedImage("/touxiang.rar", 1);
         break;
      case 18:
         image = this.loadPackedImage("/touxiang.rar", 22);
         break;
      case 19:
         image = this.loadPackedImage("/touxiang.rar", 15);
      }

      return image;
   }

   /**
    * Draws one frame of the current scene and, for animation ids, also advances it; it is called
    * each frame with the camera offset.
    */
   public void paintScene(Graphics g, int offsetX, int offsetY) {
      if (!loading) {
         // Puts the dialog box flush with the bottom edge of the screen.
         int dialogY = GameCanvas.screenHeight - dialogBox.getHeight();
         switch(sceneId) {
         case 0:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
            if (pages != null) {
               g.drawImage(dialogBox, 0, dialogY, 0);
               // drawTypewriterText returns true only once the whole page is shown, which lets
               // advanceDialogue move to the next page.
               if (this.drawTypewriterText(g, pages[pageIndex], 20, dialogY + 15, 15792137, 6119199)) {
                  lineComplete = true;
               }

               this.drawSpeakerName(g, dialogY);
            }
            break;
         // The closing dialogue clears the whole screen to black before drawing the box.
         case 40:
            g.setColor(0);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawImage(dialogBox, 0, dialogY, 0);
            if (this.drawTypewriterText(g, pages[pageIndex], 20, dialogY + 15, 15792137, 6119199)) {
               lineComplete = true;
            }

            this.drawSpeakerName(g, dialogY);
            break;
         case 101:
            this.mainSprite.draw(g, offsetX, offsetY);
            this.updateHeroEnter();
            break;
         case 102:
            this.mainSprite.draw(g, offsetX, offsetY);
            this.updateHeroLeave();
            break;
         // The bandits walk down 7 pixels per frame; when any passes y 648 the pair is dropped and
         // the frame ends early.
         case 1012:
            this.drawEnemies(g, offsetX, offsetY);
            if (this.effectSprites != null) {
               for(int i = 0; i < this.effectSprites.length; ++i) {
                  if (this.effectSprites[i].getSequence() != 1) {
                     this.effectSprites[i].setSequence(1);
                  }

                  this.effectSprites[i].move(0, 7);
                  this.effectSprites[i].nextFrame();
                  if (this.effectSprites[i].getPosY() > 648) {
                     this.effectSprites = null;
                     return;
                  }
               }
            }

            // Player and companion walk down 10 pixels per frame to y 552, then stand and hand
            // over to scene 12 with pages cleared, so scene 12 shows no box until new pages are
            // set.
            if (GameWorld.player.getPosY() < 552) {
               GameWorld.player.move(0, 10);
               GameWorld.companion.move(0, 10);
               GameWorld.player.nextFrame();
               GameWorld.companion.nextFrame();
            } else {
               GameWorld.player.setSequence(2);
               GameWorld.companion.setSequence(2);
               sceneId = 12;
               pageIndex = 0;
               pages = null;
               this.startScriptThread();
            }
            break;
         case 1002:
            this.updateEnemyAdvance(g, offsetX, offsetY);
            break;
         case 1003:
            this.updateBanditApproach(g, offsetX, offsetY);
            break;
         case 1004:
            this.scrollCamera();
            break;
         case 1005:
            this.updateExitingSprites();
            break;
         case 1006:
            this.movePlayerAway();
            break;
         case 1001:
            this.drawIntroFade(g);
            break;
         case 127:
            this.waitForEnemyFinish();
            break;
         case 130:
            this.handleEnemyDown();
            break;
         case 140:
            this.drawTransition(g);
            break;
         case 111:
            this.drawEnemies(g, offsetX, offsetY);
            break;
         case 122:
            this.updateChase();
            break;
         case 119:
            this.updateBanditRetreat(g, offsetX, offsetY);
            break;
         // Scene 1 draws the walking hero sprite behind its dialogue.
         case 1:
            this.mainSprite.draw(g, offsetX, offsetY);
            g.drawImage(dialogBox, 0, dialogY, 0);
            if (this.drawTypewriterText(g, pages[pageIndex], 20, dialogY + 15, 15792137, 6119199)) {
               lineComplete = true;
            }

            this.drawSpeakerName(g, dialogY);
            break;
         case 11:
            this.drawEnemies(g, offsetX, offsetY);
            g.drawImage(dialogBox, 0, dialogY, 0);
            if (this.drawTypewriterText(g, pages[pageIndex], 20, dialogY + 15, 15792137, 6119199)) {
               lineComplete = true;
            }

            this.drawSpeakerName(g, dialogY);
            break;
         case 12:
            this.drawEnemies(g, offsetX, offsetY);
            if (pages != null) {
               g.drawImage(dialogBox, 0, dialogY, 0);
               if (this.drawTypewriterText(g, pages[pageIndex], 20, dialogY + 15, 15792137, 6119199)) {
                  lineComplete = true;
               }

               this.drawSpeakerName(g, dialogY);
            }
            break;
         case 41:
            g.setColor(0);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(16777215);
            // Subtraction binds tighter than the shift, so x is half of (screen width minus text
            // width), which centres the text.
            g.drawString("剧终!", GameCanvas.screenWidth - GameCanvas.font.stringWidth("剧终!") >> 1, (GameCanvas.screenHeight >> 1) - 20, 0);
            break;
         default:
            break;
         }
      } else {
         // loading indicator: a small block sliding along a bar
         g.setColor(9872315);
         g.fillRect(0, (GameCanvas.screenHeight >> 1) - 5, GameCanvas.screenWidth, 10);
         g.setColor(613620);
         g.fillRect(this.barX, (GameCanvas.screenHeight >> 1) - 3, 10, 6);
         this.barX += 5;
         if (this.barX > GameCanvas.screenWidth) {
            this.barX = 0;
         }
      }

   }

   /**
    * Each monster of type -116 walks right 5 pixels per frame on sequence 3 until x reaches 456,
    * then is removed and scene 22 begins.
    */
   private void updateChase() {
      for(int i = 0; i < this.world.monsters.length; ++i) {
         if (this.world.monsters[i].type == -116) {
            if (this.world.monsters[i].getPosX() < 456) {
               if (this.world.monsters[i].getSequence() != 3) {
                  this.world.monsters[i].setSequence(3);
               }

               this.world.monsters[i].move(5, 0);
               this.world.monsters[i].nextFrame();
            } else {
               this.world.removeMonster(this.world.monsters[i]);
               charsShown = 0;
               sceneId = 22;
               this.startScriptThread();
            }
         }
      }

   }

   /**
    * Closing wipe: squares grow from each cell centre as the phase drops 2 per frame, so 20 to 0
    * takes 10 frames before scene 40 begins.
    */
   private void drawTransition(Graphics g) {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(0);
      // One extra column and row cover a partial cell at the edge; a 176-pixel width gives
      // 176/40+1 = 5 columns.
      int columns = GameCanvas.screenWidth / 40 + 1;
      int rows = GameCanvas.screenHeight / 40 + 1;

      for(int col = 0; col < columns; ++col) {
         for(int row = 0; row < rows; ++row) {
            g.fillRect(col * 40 + this.transitionPhase, row * 40 + this.transitionPhase, 2 * (20 - this.transitionPhase), 2 * (20 - this.transitionPhase));
         }
      }

      this.transitionPhase -= 2;
      if (this.transitionPhase < 0) {
         this.transitionPhase = 0;
         sceneId = 40;
         this.startScriptThread();
      }

   }

   /**
    * Drops the player 40 pixels per frame until y 408, then walks left 10 pixels per frame on
    * sequence 2 until x is 120 or less, then begins scene 27.
    */
   private void movePlayerAway() {
      if (GameWorld.player.getPosY() < 408) {
         GameWorld.player.move(0, 40);
      } else if (GameWorld.player.getPosX() > 120) {
         if (GameWorld.player.getSequence() != 2) {
            GameWorld.player.setSequence(2);
         }

         GameWorld.player.nextFrame();
         GameWorld.player.move(-10, 0);
      } else {
         GameWorld.player.setSequence(1);
         sceneId = 27;
         this.startScriptThread();
      }

   }

   /**
    * Pans by (-5, 5) per frame while camera x is above 120, then straight down until camera y
    * reaches 408, then waits in step 127.
    */
   private void scrollCamera() {
      if (this.world.getCameraX() > 120) {
         this.world.panCamera(-5, 5);
      } else if (this.world.getCameraY() < 408) {
         this.world.panCamera(0, 5);
      } else {
         sceneId = 127;
      }

   }

   /**
    * Walks each type -108 monster down 10 pixels per frame and removes it once past y 552.
    */
   private void updateExitingSprites() {
      for(int i = 0; i < this.world.monsters.length; ++i) {
         if (this.world.monsters[i].getType() == -108) {
            if (this.world.monsters[i].getSequence() != 1) {
               this.world.monsters[i].setSequence(1);
            }

            this.world.monsters[i].nextFrame();
            this.world.monsters[i].move(0, 10);
            if (this.world.monsters[i].getPosY() > 552) {
               this.world.removeMonster(this.world.monsters[i]);
            }
         }
      }

      // A second pass is needed because the first removes entries while looping; only when none of
      // type -108 remain does step 1006 begin.
      for(int i = 0; i < this.world.monsters.length; ++i) {
         if (this.world.monsters[i].getType() == -108) {
            return;
         }
      }

      sceneId = 1006;
   }

   /**
    * Plays sequence 6 on the first type -108 monster; on its last frame every type -107 monster
    * gets 30 hp and sequence 12, and step 1005 begins.
    */
   private void waitForEnemyFinish() {
      for(int i = 0; i < this.world.monsters.length; ++i) {
         if (this.world.monsters[i].getType() == -108) {
            if (this.world.monsters[i].getSequence() != 6) {
               this.world.monsters[i].setSequence(6);
            }

            this.world.monsters[i].nextFrame();
            if (this.world.monsters[i].getFrame() >= this.world.monsters[i].getFrameCount() - 1) {
               for(int j = 0; j < this.world.monsters.length; ++j) {
                  if (this.world.monsters[j].getType() == -107) {
                     this.world.monsters[j].setHp(30);
                     this.world.monsters[j].setSequence(12);
                     sceneId = 1005;
                  }
               }
            }
            break;
         }
      }

   }

   /**
    * The second bandit walks down 12 pixels per frame until y 504, and the companion follows at
    * the same speed once the bandit passes y 360.
    */
   private void updateBanditRetreat(Graphics g, int offsetX, int offsetY) {
      if (this.effectSprites != null) {
         for(int i = 0; i < this.effectSprites.length; ++i) {
            this.effectSprites[i].draw(g, offsetX, offsetY);
         }
      }

      if (this.effectSprites[1].getSequence() != 1) {
         this.effectSprites[1].setSequence(1);
      }

      if (this.effectSprites[1].getPosY() > 360) {
         GameWorld.companion.move(0, 12);
         GameWorld.companion.nextFrame();
      }

      if (this.effectSprites[1].getPosY() < 504) {
         this.effectSprites[1].move(0, 12);
         this.effectSprites[1].nextFrame();
      } else {
         // After the companion is cleared, the monster list is rebuilt from the player plus
         // campMonster when present, and scene 19 starts.
         GameWorld.companion = null;
         sceneId = 19;
         this.world.monsters = null;
         if (GameWorld.companion != null) {
            GameWorld.companion = GameWorld.companion;
         }

         this.world.monsters = this.world.appendMonster(this.world.monsters, GameWorld.player);
         if (this.world.campMonster != null) {
            this.world.monsters = this.world.appendMonster(this.world.monsters, this.world.campMonster);
         }

         if (GameWorld.companion != null) {
            this.world.monsters = this.world.appendMonster(this.world.monsters, GameWorld.companion);
         }

         this.startScriptThread();
      }

   }

   /**
    * Waits while input is locked; otherwise the companion walks right 12 pixels per frame until x
    * reaches 144.
    */
   private void updateBanditApproach(Graphics g, int offsetX, int offsetY) {
      if (GameWorld.isInputLocked()) {
         ;
      } else {
         if (this.effectSprites != null) {
            for(int i = 0; i < this.effectSprites.length; ++i) {
               this.effectSprites[i].draw(g, offsetX, offsetY);
            }
         }

         if (GameWorld.companion.getPosX() < 144) {
            GameWorld.companion.move(12, 0);
            GameWorld.companion.nextFrame();
         } else {
            // Switching to sequence 16 ends this frame; the attack frames advance from the next
            // call on.
            if (GameWorld.companion.getSequence() != 16) {
               GameWorld.companion.setSequence(16);
               return;
            }

            GameWorld.companion.nextFrame();
            // On the attack's last frame the companion stands, the bandits get 1 and 20 hp, the
            // leader plays sequence 12 and step 119 begins.
            if (GameWorld.companion.getFrame() >= GameWorld.companion.getFrameCount() - 1) {
               GameWorld.companion.setSequence(1);
               this.effectSprites[0].setHp(1);
               this.effectSprites[1].setHp(20);
               this.effectSprites[0].setSequence(12);
               sceneId = 119;
            }
         }

      }
   }

   /**
    * Draws enemies and bandits; while enemiesActive, it steps the leader's animation and holds
    * every enemy on sequence 11.
    */
   private void drawEnemies(Graphics g, int offsetX, int offsetY) {
      if (this.enemies != null) {
         for(int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].draw(g, offsetX, offsetY);
         }
      }

      if (this.effectSprites != null) {
         for(int i = 0; i < this.effectSprites.length; ++i) {
            this.effectSprites[i].draw(g, offsetX, offsetY);
         }
      }

      if (this.enemiesActive) {
         // On the leader's last frame each enemy gets 10 hp and sequence 12, scene 11 starts, and
         // enemiesActive is cleared so this runs once per StoryScene.
         if (this.effectSprites[0].getFrame() >= this.effectSprites[0].getFrameCount() - 1) {
            this.effectSprites[0].setSequence(2);

            for(int i = 0; i < this.enemies.length; ++i) {
               this.enemies[i].setHp(10);
               this.enemies[i].setSequence(12);
               sceneId = 11;
               this.startScriptThread();
            }

            this.enemiesActive = false;
         } else {
            this.effectSprites[0].nextFrame();

            for(int i = 0; i < this.enemies.length; ++i) {
               if (this.enemies[i].getSequence() != 11) {
                  this.enemies[i].setSequence(11);
               }
            }
         }
      }

   }

   /**
    * Pans the camera down 5 pixels per frame until camera y reaches 552, then starts the leader on
    * sequence 6 and switches to step 111, where drawEnemies plays it out.
    */
   private void updateEnemyAdvance(Graphics g, int offsetX, int offsetY) {
      if (GameWorld.isSkipping()) {
         ;
      } else {
         int i;
         for(i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].draw(g, offsetX, offsetY);
         }

         for(i = 0; i < this.effectSprites.length; ++i) {
            this.effectSprites[i].draw(g, offsetX, offsetY);
         }

         if (this.world.getCameraY() < 552) {
            this.world.panCamera(0, 5);
         } else {
            this.effectSprites[0].setSequence(6);
            sceneId = 111;
         }
      }

   }

   /**
    * Black-out then reveal: the first half covers the screen as the phase falls to 0, the second
    * uncovers it as the phase climbs back to 20.
    */
   private void drawIntroFade(Graphics g) {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(0);
      int columns = GameCanvas.screenWidth / 40 + 1;
      int rows = GameCanvas.screenHeight / 40 + 1;

      for(int col = 0; col < columns; ++col) {
         for(int row = 0; row < rows; ++row) {
            g.fillRect(col * 40 + this.transitionPhase, row * 40 + this.transitionPhase, 2 * (20 - this.transitionPhase), 2 * (20 - this.transitionPhase));
         }
      }

      if (fadingIn) {
         // The scene thread starts on the first covering frame, while the phase still equals 20.
         if (this.transitionPhase == 20) {
            this.startSceneThread();
         }

         this.transitionPhase -= 2;
         if (this.transitionPhase < 0) {
            this.transitionPhase = 0;
            fadingIn = false;
         }
      } else {
         // At phase 0 the screen is fully black, so the player, companion and camera are moved to
         // the new spots unseen.
         if (this.transitionPhase == 0) {
            GameWorld.player.setPos(168, 351);
            if (GameWorld.companion != null) {
               GameWorld.companion.setPos(192, 336);
               GameWorld.companion.setSequence(1);
            }

            GameWorld.player.setSequence(1);
            this.world.setCameraX(GameWorld.player.getPosX());
            this.world.setCameraY(GameWorld.player.getPosY());
            this.world.setCameraPos(this.world.getCameraX(), this.world.getCameraY());
         }

         this.transitionPhase += 2;
         if (this.transitionPhase > 20) {
            this.transitionPhase = 20;
            // Only the first reveal resets the fade and moves on to step 1002.
            if (!intermissionDone) {
               fadingIn = true;
               intermissionDone = true;
               sceneId = 1002;
            }
         }
      }

   }

   /**
    * Walks the hero sprite up 10 pixels per frame until y is 192 or less, then idles player and
    * companion and starts dialogue scene 1 with the loading bar up.
    */
   private void updateHeroEnter() {
      if (GameWorld.isSkipping()) {
         ;
      } else if (this.mainSprite.getPosY() > 192) {
         this.mainSprite.move(0, -10);
         this.mainSprite.nextFrame();
      } else {
         GameWorld.player.setSequence(1);
         if (GameWorld.companion != null) {
            GameWorld.companion.setSequence(1);
         }

         sceneId = 1;
         loading = true;
         this.startScriptThread();
      }

   }

   /**
    * Walks the hero sprite down 10 pixels per frame until y reaches 288, then drops it and starts
    * dialogue scene 2 with the loading bar up.
    */
   private void updateHeroLeave() {
      if (this.mainSprite.getPosY() < 288) {
         this.mainSprite.move(0, 10);
         this.mainSprite.nextFrame();
      } else {
         this.mainSprite = null;
         sceneId = 2;
         loading = true;
         this.startScriptThread();
      }

   }

   /**
    * The label is part of the line's text, so it sits only on the first row of page 0; it is drawn
    * at the text origin, and anchor 0 counts as TOP|LEFT in MIDP.
    */
   private void drawSpeakerName(Graphics g, int dialogY) {
      g.setColor(971486);
      if (pageIndex == 0) {
         switch(speaker) {
         case 0:
            g.drawString("清风月：", 20, dialogY + 15, 0);
            break;
         case 1:
            g.drawString("红菱：", 20, dialogY + 15, 0);
            break;
         case 2:
            g.drawString("红名剑派弟子：", 20, dialogY + 15, 0);
            break;
         case 3:
            g.drawString("太虚真人：", 20, dialogY + 15, 0);
            break;
         case 4:
            g.drawString("教学提示：", 20, dialogY + 15, 0);
            break;
         case 5:
            g.setColor(16711680);
            g.drawString("系统提示：", 20, dialogY + 15, 0);
            break;
         case 6:
            g.drawString("山贼：", 20, dialogY + 15, 0);
            break;
         case 7:
            g.drawString("难民甲：", 20, dialogY + 15, 0);
            break;
         case 8:
            g.drawString("难民乙：", 20, dialogY + 15, 0);
            break;
         case 9:
            g.drawString("难民丙：", 20, dialogY + 15, 0);
            break;
         case 10:
            g.drawString("老村长：", 20, dialogY + 15, 0);
            break;
         case 11:
            g.setColor(16711680);
            g.drawString("任务提示：", 20, dialogY + 15, 0);
            break;
         case 12:
            g.drawString("客栈掌柜：", 20, dialogY + 15, 0);
            break;
         case 13:
            g.drawString("江湖人：", 20, dialogY + 15, 0);
            break;
         case 14:
            g.drawString("绿林好汉：", 20, dialogY + 15, 0);
            break;
         case 15:
            g.drawString("琳琳：", 20, dialogY + 15, 0);
            break;
         case 16:
            g.drawString("清风阳：", 20, dialogY + 15, 0);
            break;
         case 17:
            g.drawString("天罗三：", 20, dialogY + 15, 0);
            break;
         case 18:
            g.drawString("天风上人：", 20, dialogY + 15, 0);
            break;
         case 19:
            g.drawString("玄风：", 20, dialogY + 15, 0);
         }
      }

      // Anchor 40 is BOTTOM|RIGHT, so the portrait sits just above the dialog box with its right
      // edge 15 pixels in from the screen edge.
      if (this.portraits[this.indexOfSprite(speaker)] != null) {
         g.drawImage(this.portraits[this.indexOfSprite(speaker)], GameCanvas.screenWidth - 15, GameCanvas.screenHeight - dialogBox.getHeight(), 40);
      }

   }

   /**
    * Finds where a speaker id sits in spriteIds, so portraits can be looked up by speaker.
    */
   private int indexOfSprite(int id) {
      for(int i = 0; i < this.spriteIds.length; ++i) {
          if(this.spriteIds[i] == id){
              return i; // 找到匹配值，立即返回
          }
      }
      return 0; // 如果循环结束仍未找到，返回默认值

   }

   /**
    * First call on a page still typing shows it at once; the next moves to the next page or next
    * line, and true is returned once the scene's lines are used up.
    */
   public boolean advanceDialogue() {
      boolean finished = false;
      if (lineComplete) {
         if (pageIndex < pages.length - 1) {
            ++pageIndex;
            charsShown = 0;
            charOffset = 0;
            lineComplete = false;
         } else {
            pageIndex = 0;
            ++lineIndex;
            if (lineIndex < this.dialogueText[sceneId].length) {
               charsShown = 0;
               // A new line starts with charOffset 3, so the first three characters of its first
               // row show on the first frame.
               charOffset = 3;
               lineComplete = false;
               // Rows are wrapped to the screen width less 60 pixels and grouped three to a page.
               lines = this.wrapText(this.dialogueText[sceneId][lineIndex], GameCanvas.screenWidth - 60);
               pages = this.paginate(lines, 3);
               this.loadSpeaker();
            } else {
               // At the end lineIndex stays one past the last line and pageIndex is 0; the caller
               // must set new dialogue before painting again.
               lineComplete = false;
               finished = true;
            }
         }
      } else {
         // Marking every row as shown makes the next draw print the full page and report it done.
         charsShown = pages[pageIndex].length;
         lineComplete = true;
      }

      return finished;
   }

   /**
    * sceneId and lineIndex must point at an existing line, or the array read fails.
    */
   public void loadSpeaker() {
      speaker = this.sceneScripts[sceneId][lineIndex];
   }

   /**
    * Each call draws the shown rows in full and the current row up to charOffset, then the
    * character at charOffset in the cursor color, and advances one character.
    */
   private boolean drawTypewriterText(Graphics g, String[] page, int x, int y, int color, int cursorColor) {
      boolean done = false;
      int lineHeight = GameCanvas.fontHeight + 3;
      g.setColor(color);
      int i;
      if (charsShown == page.length) {
         for(i = 0; i < charsShown; ++i) {
            g.drawString(page[i], x, y + i * lineHeight, 20);
         }
      } else {
         for(i = 0; i < charsShown; ++i) {
            g.drawString(page[i], x, y + i * lineHeight, 20);
         }

         String shown = page[charsShown].substring(0, charOffset);
         String cursor = page[charsShown].substring(charOffset, charOffset + 1);
         g.drawString(shown, x, y + charsShown * lineHeight, 20);
         g.setColor(cursorColor);
         g.drawString(cursor, x + GameCanvas.font.stringWidth(shown), y + charsShown * lineHeight, 20);
      }

      // When charOffset passes the row's last index it wraps to 0 and the next row starts, so a
      // 3-character row takes 3 calls.
      if (charsShown < page.length) {
         ++charOffset;
         if (charOffset > page[charsShown].length() - 1) {
            charOffset = 0;
            ++charsShown;
         }
      } else {
         done = true;
      }

      return done;
   }

   /**
    * Counts pageCount up until pageCount*pageSize covers the source; 7 rows in pages of 3 give 3
    * pages of 3, 3 and 1.
    */
   public String[][] paginate(String[] source, int pageSize) {
      String[][] unusedPages = null;
      int position = 1;
      int remainder = source.length - source.length / pageSize * pageSize;
      int pageCount = 1;

      do {
         if (source.length - pageSize * pageCount <= 0) {
            String[][] result = new String[pageCount][];

            for(int page = 0; page < pageCount; ++page) {
               if (page == pageCount - 1 && remainder != 0) {
                  result[page] = new String[remainder];
               } else {
                  result[page] = new String[pageSize];
               }
            }

            for(int page = 0; page < pageCount; ++page) {
               for(int j = 0; j < result[page].length; ++j) {
                  // position is 1-based, so each read uses position - 1 and walks the source in
                  // order across pages.
                  result[page][j] = source[position - 1];
                  ++position;
               }
            }

            return result;
         }

         ++pageCount;
      } while(true);
   }

   /**
    * Adds one character at a time and starts a new row once the current row is wider than
    * maxWidth, so the character that crosses the limit stays on that row.
    */
   public String[] wrapText(String text, int maxWidth) {
      StringBuffer buffer = new StringBuffer(text);
      // Sizes the row buffers from the total width plus five spare, so a 300-pixel line at
      // maxWidth 116 gets 7 slots.
      StringBuffer[] lineBuffers = new StringBuffer[GameCanvas.font.stringWidth(text.toString()) / maxWidth + 5];
      int line = 0;
      lineBuffers[0] = new StringBuffer();
      int length = text.length();

      for(int i = 0; i < length; ++i) {
         char ch = buffer.charAt(i);
         lineBuffers[line].append(ch);
         // The i < length - 1 test keeps a final overflowing character from opening an empty
         // trailing row.
         if (GameCanvas.font.stringWidth(lineBuffers[line].toString()) > maxWidth && i < length - 1) {
            ++line;
            lineBuffers[line] = new StringBuffer();
         }
      }

      String[] result = new String[line + 1];

      for(int i = 0; i < line + 1; ++i) {
         result[i] = lineBuffers[i].toString();
      }

      Object unusedBuffer = null;
      Object unusedLines = null;
      return result;
   }

   // Rebuilds a PNG from a packed archive entry: the PNG signature and IEND chunk come
   // from the template below, the stored bytes in between are XOR-masked with the archive key.
   public Image loadPackedImage(String path, int index) {
      Image image = null;
      byte[] pngFrame = new byte[]{(byte)137, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10, (byte)73, (byte)69, (byte)78, (byte)68, (byte)-82, (byte)66, (byte)96, (byte)-126};

      try {
         Class ownerClass = this.getClass();
         String resourcePath = path;
         Class resourceClass = ownerClass;
         Object unusedFirst = null;
         Object unusedSecond = null;
         DataInputStream stream = new DataInputStream(GameWorld.openResource(resourceClass, resourcePath));
         // A header mismatch is only printed; reading goes on.
         int magic = stream.readInt();
         if (magic != 1397704263) {
            try {
               throw new Exception("invalid  PNG format\n");
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         // The archive header is an int tag, an int key and a byte entry count, followed by
         // entries that each begin with an int length.
         int key = stream.readInt();
         byte entryCount = stream.readByte();
         int i;
         if (entryCount < 0) {
            i = 256 + entryCount;
         } else if (entryCount < index) {
            try {
               throw new Exception("array out of\n");
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         // Skips the earlier entries by reading each one's length and skipping that many bytes.
         for(i = 0; i < index; ++i) {
            stream.skipBytes(stream.readInt());
         }

         // The buffer is 16 bytes longer than the stored entry; the stored bytes land at offsets 8
         // to length-9, leaving room for the template's head and tail.
         int length = stream.readInt() + 16;
         byte[] data = new byte[length];
         stream.readFully(data, 8, length - 16);

         for(i = 0; i < length; ++i) {
            // The first 8 bytes come from template bytes 0 to 7, the last 8 from bytes 8 to 15,
            // and each middle byte is XORed with the key's low 8 bits; a 100-byte entry fills a
            // 116-byte image.
            data[i] = i < length - 8 ? (i < 8 ? pngFrame[i] : (byte)(data[i] ^ key)) : pngFrame[16 - length + i];
         }

         image = Image.createImage(data, 0, data.length);
         stream.close();
      } catch (IOException e) {
         ;
      }

      return image;
   }

   // Readies the dialogue pages for ScriptThread and resets the private typing state.
   static String[][] setDialogue(StoryScene scene, String[][] dialoguePages) {
      pages = dialoguePages;
      pageIndex = lineIndex = charsShown = charOffset = 0;
      lineComplete = false;
      scene.loadSpeaker();
      scene.loadPortraits();
      return dialoguePages;
   }

   /**
    * Maps a sceneId to its index in stepLabels and stepDescriptions; ids 108 and 109 both give
    * step 0, and any other id gives -1.
    */
   public static int sceneIndex() {
      int index;
      switch(sceneId) {
      case 41:
         index = 25;
         break;
      case 103:
         index = 24;
         break;
      case 108:
      case 109:
         index = 0;
         break;
      case 110:
         index = 1;
         break;
      case 113:
         index = 2;
         break;
      case 114:
         index = 3;
         break;
      case 115:
         index = 4;
         break;
      case 116:
         index = 5;
         break;
      case 117:
         index = 6;
         break;
      case 118:
         index = 7;
         break;
      case 120:
         index = 8;
         break;
      case 121:
         index = 9;
         break;
      case 123:
         index = 10;
         break;
      case 124:
         index = 11;
         break;
      case 125:
         index = 12;
         break;
      case 126:
         index = 13;
         break;
      case 128:
         index = 14;
         break;
      case 129:
         index = 15;
         break;
      case 131:
         index = 16;
         break;
      case 132:
         index = 17;
         break;
      case 134:
         index = 18;
         break;
      case 135:
         index = 19;
         break;
      case 136:
         index = 20;
         break;
      case 137:
         index = 21;
         break;
      case 138:
         index = 22;
         break;
      case 139:
         index = 23;
         break;
      default:
         index = -1;
      }

      return index;
   }

}
