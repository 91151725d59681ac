import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ShopMenu
{
    GameWorld world;
        Sprite spriteMenu;
        Image iconSheet;
        Image popupImage;

        boolean animating = true;      // whether to show intro animation                                          
        int animStep = 0;           // step counter for intro    
        boolean resultShown = false;                                         
        int resultCode = 0;        // 1 bought; 2 bag full, 3 not enough gold
        final int typeOne = 1;
        final int typeTwo = 2;
        final int typeThree = 3;
        int cellWidth;               // width of one grid cell on the icon sheet                                         
        int cellHeight;              // height of one grid cell on the icon sheet       
        public static int currentTab = 0;          // current category: 0 meds;1 armor;2 weapons;                                                                                              
        private int screenMode;              // screen mode: 0 choose,1 buy,2 sell                      
        private int pageCount = 1;           // number of pages                                                             
        private int pageIndex;          // current page                     
        private int buttonIndex;              // choose screen button cursor:0 buy,1 sell         
        private int slotIndex;                // highlighted row on the current page: 0 to 5
        int colIndex;        // sell grid column selection index: 0 to 5                                         
        int rowIndex;        // sell grid row selection index:0 to 4                                          
        public static final int[][] medicineList = {                               
        {1, 1},
        {2, 1},
        {3, 1},
        {4, 1},
        {5, 1},
        {6, 1},
        {7, 1},
        {8, 1},};
        public static final int[][] armorList = {                                  
        {9, 1, 1, 3},
        {10, 1, 1, 5},
        {11, 1, 1, 6},
        {12, 1, 1, 9},
        {13, 1, 1, 12},
        {14, 1, 1, 15},
        {15, 1, 1, 18},
        {16, 1, 1, 20},

        {17, 1, 1, 3},
        {18, 1, 1, 6},
        {19, 1, 1, 5},
        {20, 1, 1, 8},
        {21, 1, 1, 12},
        {22, 1, 1, 15},
        {23, 1, 1, 20},};//{id,count(1),index,defense}        
        public static final int[][] weaponList = {
        {24, 1, 2, 6},
        {25, 1, 2, 8},
        {26, 1, 2, 12},
        {27, 1, 2, 15},
        {28, 1, 2, 20},
        {29, 1, 2, 30},
        {30, 1, 2, 45},};
          // {ID,count(1),index,attack}                                       
        boolean sellDialogOpen = false;      // sell quantity dialog open or not                                      
        int sellCount = 0;           // sell quantity entered by player                                        
        int scrollOffset = 0;        // scroll offset for item description on sell grid                                     
        public String[] itemNames =                                                  
        {

            "金创药:体力 + 300",
            "红花散:体力 + 600",
            "止血膏:体力 + 1200",
            "小还丹:法力 + 300",
            "还神丹:法力 + 600",
            "大还丹:法力 + 1200",
            "黑玉胶:体力补满",
            "归元丹:法力补满",
            "师门道袍:防+3",
            "少侠布衣:防+5",
            "山鬼血衣:防+6",
            "凝紫丝衣:防+9",
            "软金缕衣:防+12",
            "贪狼战衣:防+15",
            "冰蚕雕衣:防+18",
            "赤龙鳞衣:防+20",
            "少侠衣:防+3",
            "山鬼衣:防+6",
            "登云靴:防+5",
            "神行鞋:防+8",
            "赤玉靴:防+12",
            "龙纹履:防+15",
            "幻影靴:防+20",
            "侠少剑:攻+6",
            "青冥剑:攻+8",
            "凝霜剑:攻+12",
            "碧血剑:攻+15",
            "烈阳剑:攻+20",
            "含光剑:攻+30",
            "玄铁剑:攻+45",
            "铜指环:生命+30",
            "明月佩:生命+50",
            "相思扣:生命+100",
            "鸳鸯戒:生命+200",
            "翡翠玉:生命+300",
        };

    //constructor
    public ShopMenu(GameWorld game, Image iconSheet, String imagePath)                        
    {
        world=game;                         
        spriteMenu = new Sprite("/sprite/menu.db");            
        this.iconSheet = iconSheet;                   
        try
        {
            popupImage = Image.createImage(imagePath);
        }catch(IOException e)
        {
            e.printStackTrace();
        }
        cellWidth = iconSheet.getWidth() / 10;
        cellHeight = iconSheet.getHeight() / 4;
        spriteMenu.setSequence(6);
        switch(currentTab)
        {
            case 0:
                pageCount = (medicineList.length - 1) / 6 + 1;
                break;
            case 1:
                pageCount = (armorList.length - 1) / 6 + 1;
                break;
            case 2:
                pageCount = (weaponList.length - 1) / 6 + 1;
                break;
        }
    }

    public void render(Graphics g)
    {
       
        if(screenMode == 0)
        {
           
            if(!animating)
            {  
                g.drawImage(popupImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                g.setColor(0x6B6151);
                g.drawString("提       示", GameCanvas.screenWidth - GameCanvas.font.stringWidth("提       示") >> 1, (GameCanvas.screenHeight >> 1) - 30, g.LEFT | g.TOP);
                
                if(buttonIndex == 0) {g.setColor(0xFF0000);}               
                g.drawString("购买", GameCanvas.screenWidth - GameCanvas.font.stringWidth("购买") >> 1, (GameCanvas.screenHeight >> 1) - 5, g.LEFT | g.TOP);
               
                if(buttonIndex == 1) {g.setColor(0xFF0000);}                 
                else {g.setColor(0x6B6151);}
                g.drawString("出售", GameCanvas.screenWidth - GameCanvas.font.stringWidth("出售") >> 1, (GameCanvas.screenHeight >> 1) + 15, g.LEFT | g.TOP);
                
                g.setColor(0x6B6151);                   
                g.drawRect((GameCanvas.screenWidth - GameCanvas.font.stringWidth("购买") >> 1) - 1, (GameCanvas.screenHeight >> 1) - 6 + buttonIndex * 20, GameCanvas.font.stringWidth("购买") + 2, GameCanvas.fontHeight + 2);
                handlePopupInput();
            }
            else
            {
                renderIntro(g);
            }
        }
        else if(screenMode == 1)
        {                         
        
           
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0x312921);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
           
            GameCanvas.translateForScreen(g);
           
            g.setColor(0xFFFFFF);
            String tmpMoney = "金币:" + GameWorld.gold;            
            switch(GameCanvas.screenHeight)
            {
                case 320:
                    g.fillRect(9, 58 + 33 * slotIndex, 33, 30);
                    
                    g.drawString(tmpMoney, 240 - GameCanvas.font.stringWidth(tmpMoney) >> 1, 310, g.LEFT | g.BOTTOM);
                    break;
                default:
                    g.fillRect(11, 43 + 21 * slotIndex, 18, 18);
                    g.drawString(tmpMoney, 176 - GameCanvas.font.stringWidth(tmpMoney) >> 1, 203, g.LEFT | g.BOTTOM);
                    break;
            }
            spriteMenu.draw(g);            
            switch(currentTab)
            {
                case 0:                        
                    renderMedicineList(g);
                    break;
                case 1:                       
                    renderArmorList(g);
                    break;
                case 2:                        
                    renderWeaponList(g);
                    break;
            }            
            GameCanvas.restoreTranslate(g);            
            if(resultShown)
            {                
                if(animating)
                {
                    renderIntro(g);
                }
                else
                {
                    renderResult(g);
                    closeResult();
                }
            }
            else
            {
                handleMenuInput();
            }
        }
        else if(screenMode == 2)
        {
            renderSell(g);
            if(!sellDialogOpen)
            {
                handleGridInput();
            }
        }        
    }

    private void renderSell(Graphics g)
    {        
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0x312921);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
       
        GameCanvas.translateForScreen(g);
       
        g.setColor(0xFFFFFF);
        switch(GameCanvas.screenHeight)
	{
            case 320:
                g.fillRect(20 + colIndex * 33, 42 + rowIndex * 33, 32, 32);
		break;
            default:
                g.fillRect(27 + colIndex * 21, 32 + rowIndex * 21, 18, 19);
		break;
	}        
        spriteMenu.draw(g);        
        for(int i = 0; i < InventoryScreen.slotGrid.length; i++)
        {
            if(InventoryScreen.slotGrid[i][0] != 0)
            {

                int icon_x = (InventoryScreen.slotGrid[i][0] - 1) % 10;
                int icon_y = (InventoryScreen.slotGrid[i][0] - 1) / 10;
                int icon_row = i / 6;
                int icon_col = i % 6;
                int[] countDigits = null;

                switch(GameCanvas.screenHeight)
                {
                    case 320:
                        g.setClip(20 + icon_col * 33, 42 + icon_row * 33, 33, 33);
                        g.drawImage(iconSheet, 20 + icon_col * 33 - icon_x * cellWidth, 42 + icon_row * 33 - icon_y * cellHeight, 0);
                        if(InventoryScreen.slotGrid[i][0] <= 8)
                        {
                            countDigits = toDigits(InventoryScreen.slotGrid[i][1]);
                            int digitW = GameWorld.digitImage.getWidth() / 10;
                            int digitH= GameWorld.digitImage.getHeight();

                            for(int t = 1; t < countDigits.length + 1; t++)
                            {
                                g.setClip(20 + icon_col * 33 + t * digitW, 42 + icon_row * 33, digitW,digitH);

                                g.drawImage(GameWorld.digitImage, 20 + icon_col * 33 + t * digitW - countDigits[t - 1] * digitW, 42 + icon_row * 33, 0);
                            }
                        }
                        break;
                    default:
                        g.setClip(27 + icon_col * 21, 32 + icon_row * 21, 18, 19);

                        g.drawImage(iconSheet, 27 + icon_col * 21 - icon_x * cellWidth, 32 + icon_row * 21 - icon_y * cellHeight, 0);
                        if(InventoryScreen.slotGrid[i][0] <= 8)
                        {
                            countDigits = toDigits(InventoryScreen.slotGrid[i][1]);
                            int digitW = GameWorld.digitImage.getWidth() / 10;
                            int digitH = GameWorld.digitImage.getHeight();
                            for(int t = 1; t < countDigits.length + 1; t++)
                            {
                                g.setClip(27 + icon_col * 21 + t * digitW, 32 + icon_row * 21, digitW, digitH);
                                g.drawImage(GameWorld.digitImage, 27 + icon_col * 21 + t * digitW - countDigits[t - 1] * digitW, 32 + icon_row * 21, 0);
                            }
                        }
                        break;
                }
            }
        }        
        if(InventoryScreen.slotGrid[colIndex + rowIndex * 6][0] > 8)
        {            
            switch(InventoryScreen.slotGrid[colIndex + rowIndex * 6][1])
            {
                case 1:
                    g.setColor(0xFFFFFF);
                    break;
                case 2:
                    g.setColor(0x1A1FE5);
                    break;
                case 3:
                    g.setColor(0xE0F308);
                    break;
                case 4:
                    g.setColor(0x02FC08);
                    break;
                case 5:
                    g.setColor(0xEF270C);
                    break;
                default:
                                       g.setColor(0xEF270C);
                    break;
            }
        }
        else
        {
            g.setColor(0xFFFFFF);
        }
       
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if(InventoryScreen.descLines != null)
        {
            switch(GameCanvas.screenHeight)
            {
                case 320:
                    if(InventoryScreen.descLines.length <= 2)
                    {
                        for(int i = 0; i < InventoryScreen.descLines.length; i++)
                        {
                            g.drawString(InventoryScreen.descLines[i], 38, 218 + i * 18, g.LEFT | g.TOP);
                        }
                    }
                    else
                    {
                        g.setClip(36, 220, 168, 38);
                        for(int i = 0; i < InventoryScreen.descLines.length; i++)
                        {
                            g.drawString(InventoryScreen.descLines[i], 38, 218 + i * 18 - scrollOffset, g.LEFT | g.TOP);
                        }
                        scrollOffset++;
                        if(scrollOffset > (InventoryScreen.descLines.length - 2) * 18)
                        {
                            scrollOffset = -18;
                        }
                    }
                    break;
                default:
                    if(InventoryScreen.descLines.length <= 2)
                    {
                        for(int i = 0; i < InventoryScreen.descLines.length; i++)
                        {
                            g.drawString(InventoryScreen.descLines[i], 11, 143 + i * GameCanvas.fontHeight, g.LEFT | g.TOP);
                        }
                    }
                    else
                    {
                        g.setClip(9, 145, 168, GameCanvas.fontHeight * 2);
                        for(int i = 0; i < InventoryScreen.descLines.length; i++)
                        {
                            g.drawString(InventoryScreen.descLines[i], 11, 143 + i * GameCanvas.fontHeight - scrollOffset, g.LEFT | g.TOP);
                        }
                        scrollOffset++;
                        if(scrollOffset > (InventoryScreen.descLines.length - 2) * GameCanvas.fontHeight)
                        {
                            scrollOffset = -GameCanvas.fontHeight;
                        }
                    }
                    break;
            }
        }        
        GameCanvas.restoreTranslate(g);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0xFFFFFF);
        String tmpMoney = "金币:" + GameWorld.gold;//money
        switch(GameCanvas.screenHeight)
        {
            case 320:
                g.drawString(tmpMoney, 240 - GameCanvas.font.stringWidth(tmpMoney) >> 1, 315, g.LEFT | g.BOTTOM);
                break;
            default:
                g.drawString(tmpMoney, 176 - GameCanvas.font.stringWidth(tmpMoney) >> 1, 203, g.LEFT | g.BOTTOM);
                break;
        }
        if(sellDialogOpen)
        {
            handleQuantityInput();
            g.setColor(0xFFFFFF);
            g.fillRoundRect(20, (GameCanvas.screenHeight >> 1) - 30, GameCanvas.screenWidth - 40, 60, 10, 10);
            g.setColor(0xFF0000);
            g.drawString("出售数量", GameCanvas.screenWidth - GameCanvas.font.stringWidth("出售数量") >> 1, (GameCanvas.screenHeight >> 1) - 25, g.LEFT | g.TOP);
            g.setColor(0);
            g.drawRect(60, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth - 120, 20);
            g.drawString(sellCount + "" + ".", GameCanvas.screenWidth - 60, (GameCanvas.screenHeight >> 1) + 2, g.RIGHT | g.TOP);
        }
    }

    private void renderMedicineList(Graphics g)                           
    {
        int i = pageIndex * 6;
        int n = i + 6;
        int j;
        if(n > medicineList.length)
        {
            j = medicineList.length;
        }
        else
        {
            j = n;
        }
        switch(GameCanvas.screenHeight)
        {
            case 320:
                for(int tmp = i; tmp < j; tmp++)
                {
                    int icon_x = (medicineList[tmp][0] - 1) % 10;
                    int icon_y = (medicineList[tmp][0] - 1) / 10;
                    g.setClip(7, 59 + (tmp - i) * 33, 33, 33);
                    g.drawImage(iconSheet, 7 - icon_x * cellWidth, 59 + (tmp - i) * 33 - icon_y * cellHeight, 0);
                    
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawString(itemNames[medicineList[tmp][0] - 1], 44, 64 + (tmp - i) * 33, g.LEFT | g.TOP);     
                    g.drawString(InventoryScreen.itemPrices[medicineList[tmp][0] - 1] + "", 218, 64 + (tmp - i) * 33, g.RIGHT | g.TOP);
                }
                break;
            default:
                for(int tmp = i; tmp < j; tmp++)
                {
                    int icon_x = (medicineList[tmp][0] - 1) % 10;
                    int icon_y = (medicineList[tmp][0] - 1) / 10;
                    g.setClip(11, 43 + (tmp - i) * 21, 18, 18);
                    g.drawImage(iconSheet, 11 - icon_x * cellWidth, 43 + (tmp - i) * 21 - icon_y * cellHeight, 0);
                    
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawString(itemNames[medicineList[tmp][0] - 1], 30, 45 + (tmp - i) * 21, g.LEFT | g.TOP);
                    g.drawString(InventoryScreen.itemPrices[medicineList[tmp][0] - 1] + "", 158, 45 + (tmp - i) * 21, g.RIGHT | g.TOP);
                }
                break;
        }       
    }

    private void renderArmorList(Graphics g)                          
    {
        int i = pageIndex * 6;
        int n = i + 6;
        int j;
        if(n > armorList.length)
        {
            j = armorList.length;
        }
        else
        {
            j = n;
        }       
        switch(GameCanvas.screenHeight)
        {
            case 320:
                for(int tmp = i; tmp < j; tmp++)
                {
                    int icon_x = (armorList[tmp][0] - 1) % 10;
                    int icon_y = (armorList[tmp][0] - 1) / 10;
                    g.setClip(7, 59 + (tmp - i) * 33, 33, 33);
                    g.drawImage(iconSheet, 7 - icon_x * cellWidth, 59 + (tmp - i) * 33 - icon_y * cellHeight, 0);
                   
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawString(itemNames[armorList[tmp][0] - 1], 44, 64 + (tmp - i) * 33, g.LEFT | g.TOP);
                   
                    g.drawString(InventoryScreen.itemPrices[armorList[tmp][0] - 1] + "", 218, 64 + (tmp - i) * 33, g.RIGHT | g.TOP);
                }               
                break;
            default:
                for(int tmp = i; tmp < j; tmp++)
                {
                    int icon_x = (armorList[tmp][0] - 1) % 10;
                    int icon_y = (armorList[tmp][0] - 1) / 10;
                    g.setClip(11, 43 + (tmp - i) * 21, 18, 18);
                    g.drawImage(iconSheet, 11 - icon_x * cellWidth, 43 + (tmp - i) * 21 - icon_y * cellHeight, 0);                   
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawString(itemNames[armorList[tmp][0] - 1], 30, 45 + (tmp - i) * 21, g.LEFT | g.TOP);
                    g.drawString(InventoryScreen.itemPrices[armorList[tmp][0] - 1] + "", 158, 45 + (tmp - i) * 21, g.RIGHT | g.TOP);
                }                
                break;
        }        
    }

    private void renderWeaponList(Graphics g)                         
    {
        int i = pageIndex * 6;
        int n = i + 6;
        int j;
        if(n > weaponList.length)
        {
            j = weaponList.length;
        }
        else
        {
            j = n;
        }               
        switch(GameCanvas.screenHeight)
        {
            case 320:
                for(int tmp = i; tmp < j; tmp++)
                {
                    int icon_x = (weaponList[tmp][0] - 1) % 10;
                    int icon_y = (weaponList[tmp][0] - 1) / 10;
                    g.setClip(7, 59 + (tmp - i) * 33, 33, 33);
                    g.drawImage(iconSheet, 7 - icon_x * cellWidth, 59 + (tmp - i) * 33 - icon_y * cellHeight, 0);                   
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawString(itemNames[weaponList[tmp][0] - 1], 44, 64 + (tmp - i) * 33, g.LEFT | g.TOP);
                   
                    g.drawString(InventoryScreen.itemPrices[weaponList[tmp][0] - 1] + "", 218, 64 + (tmp - i) * 33, g.RIGHT | g.TOP);
                }                
                break;
            default:
                for(int tmp = i; tmp < j; tmp++)
                {
                    int icon_x = (weaponList[tmp][0] - 1) % 10;
                    int icon_y = (weaponList[tmp][0] - 1) / 10;                    
                    g.setClip(11, 43 + (tmp - i) * 21, 18, 18);
                    g.drawImage(iconSheet, 11 - icon_x * cellWidth, 43 + (tmp - i) * 21 - icon_y * cellHeight, 0);                    
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawString(itemNames[weaponList[tmp][0] - 1], 30, 45 + (tmp - i) * 21, g.LEFT | g.TOP);                    
                    g.drawString(InventoryScreen.itemPrices[weaponList[tmp][0] - 1] + "", 158, 45 + (tmp - i) * 21, g.RIGHT | g.TOP);
                }               
                break;
        }        
    }

    public void renderIntro(Graphics g)                                                          
    {
        g.setColor(0xCCBE9F);              
        g.fillRect((GameCanvas.screenWidth >> 1) - 7 * animStep, (GameCanvas.screenHeight >> 1) - 7 * animStep, 14 * animStep, 14 * animStep);
        animStep++;
        if(animStep > 3)
        {
            animStep = 0;
            animating = false;
        }
    }

    public void renderResult(Graphics g)                                        
    {
        g.drawImage(popupImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
        g.setColor(0x6B6151);
        g.drawString("提       示", GameCanvas.screenWidth - GameCanvas.font.stringWidth("提       示") >> 1, (GameCanvas.screenHeight >> 1) - 30, g.LEFT | g.TOP);
        g.setColor(0xFF0000);
        switch(resultCode)
        {
            case 1:
                g.drawString("购买成功", GameCanvas.screenWidth - GameCanvas.font.stringWidth("购买成功") >> 1, GameCanvas.screenHeight >> 1, g.LEFT | g.TOP);
                break;
            case 2:
                g.drawString("背包已满", GameCanvas.screenWidth - GameCanvas.font.stringWidth("背包已满") >> 1, GameCanvas.screenHeight >> 1, g.LEFT | g.TOP);
                break;
            case 3:
                g.drawString("金币不够", GameCanvas.screenWidth - GameCanvas.font.stringWidth("金币不够") >> 1, GameCanvas.screenHeight >> 1, g.LEFT | g.TOP);
                break;
        }
        
    }

    private void handleMenuInput()                                          
    {
        Object tmpItem = null;
        if(GameWorld.isMenuLocked())
        {
            return;
        }
        if(GameCanvas.softLeftPressed|GameCanvas.firePressed)
        {
            if(getSelectedItem() != null)
            {
                if(GameWorld.gold >= InventoryScreen.itemPrices[getSelectedItem()[0] - 1])
                {
                    if(addItem(getSelectedItem()))
                    {
                        GameWorld.gold -= InventoryScreen.itemPrices[getSelectedItem()[0] - 1];
                        resultShown = true;
                        resultCode = 1;
                    }
                    else
                    {
                        resultShown = true;
                        resultCode = 2;
                    }
                }
                else
                {
                    resultShown = true;
                    resultCode = 3;
                }
            }            
            GameWorld.consumableSlot = InventoryScreen.findConsumableSlot();
            GameWorld.buffSlot = InventoryScreen.findBuffSlot();
        }
        else if(GameCanvas.softRightPressed)
        {
            GameWorld.gameMode = 0;
            world.shop = null;
            currentTab = 0;
            GameWorld.shopOpen = false;
            GameCanvas.softRightPressed = false;
        }
        else if(GameCanvas.leftPressed|GameCanvas.rightPressed)
        {
            // left and right do nothing in the item list
        }
        else if(GameCanvas.upPressed | GameCanvas.downPressed)                                                                             
        {
            if(GameCanvas.upPressed)
            {
                slotIndex--;
                if(slotIndex < 0)
                {
                    slotIndex = 5;
                    pageIndex--;                   
                    if(pageIndex < 0)
                    {
                        pageIndex = pageCount - 1;
                    }
                }
                GameCanvas.upPressed = false;
            }
            else if(GameCanvas.downPressed)
            {
                slotIndex++;
                if(slotIndex > 5)
                {
                    slotIndex = 0;
                    pageIndex++;
                    if(pageIndex > pageCount - 1)
                    {
                        pageIndex = 0;
                    }
                }
                GameCanvas.downPressed = false;
            }
        }
    }

    private void handleGridInput()                                        
    {
        Object tmpItem = null;
        if(GameWorld.isGridLocked())
        {
            return;
        }
        if(GameCanvas.softLeftPressed)
        {           
            if(InventoryScreen.slotGrid[rowIndex * 6 + colIndex][0] != 0)
            {
                if(InventoryScreen.slotGrid[rowIndex * 6 + colIndex][0] <= 8)
                {
                    sellDialogOpen = true;
                }
                else
                {
                    GameWorld.gold += InventoryScreen.itemPrices[InventoryScreen.slotGrid[rowIndex * 6 + colIndex][0] - 1] / 2 + InventoryScreen.slotGrid[rowIndex * 6 + colIndex][1] * (InventoryScreen.itemPrices[InventoryScreen.slotGrid[rowIndex * 6 + colIndex][0] - 1]>>2);
                    int[] tmpSlot = {0};
                    InventoryScreen.slotGrid[rowIndex * 6 + colIndex] = tmpSlot;
                    InventoryScreen.descLines = null;
                }
            }
            GameWorld.consumableSlot = InventoryScreen.findConsumableSlot();
            GameWorld.buffSlot = InventoryScreen.findBuffSlot();
            GameCanvas.softLeftPressed = false;
        }
        else if(GameCanvas.softRightPressed)
        {
            GameWorld.gameMode = 0;
            world.shop = null;
            currentTab = 0;
            GameWorld.shopOpen = false;
            GameCanvas.softRightPressed = false;
            scrollOffset = 0;
        }
        else if(GameCanvas.leftPressed)
        {
            colIndex--;
            if(colIndex < 0)
            {
                colIndex = 5;
            }           
            if(InventoryScreen.slotGrid[rowIndex * 6 + colIndex][0] != 0)
            {                
                InventoryScreen.showItemInfo(InventoryScreen.slotGrid[rowIndex * 6 + colIndex], 148);
            }
            else
            {
                InventoryScreen.descLines = null;
            }
            scrollOffset = 0;
            GameCanvas.leftPressed = false;
        }
        else if(GameCanvas.rightPressed)
        {
            colIndex++;
            if(colIndex > 5)
            {
                colIndex = 0;
            }     
            if(InventoryScreen.slotGrid[rowIndex * 6 + colIndex][0] != 0)
            {                
                InventoryScreen.showItemInfo(InventoryScreen.slotGrid[rowIndex * 6 + colIndex], 148);
            }
            else
            {
                InventoryScreen.descLines = null;
            }
            scrollOffset = 0;
            GameCanvas.rightPressed = false;
        }
        else if(GameCanvas.upPressed)
        {
            rowIndex--;
            if(rowIndex < 0)
            {
                rowIndex = 4;
            }
           
            if(InventoryScreen.slotGrid[rowIndex * 6 + colIndex][0] != 0)
            {                
                InventoryScreen.showItemInfo(InventoryScreen.slotGrid[rowIndex * 6 + colIndex], 148);
            }
            else
            {
                InventoryScreen.descLines = null;
            }
            scrollOffset = 0;
            GameCanvas.upPressed = false;
        }
        else if(GameCanvas.downPressed)
        {
            rowIndex++;
            if(rowIndex > 4)
            {
                rowIndex = 0;
            }                     
            if(InventoryScreen.slotGrid[rowIndex * 6 + colIndex][0] != 0)
            {               
                InventoryScreen.showItemInfo(InventoryScreen.slotGrid[rowIndex * 6 + colIndex], 148);
            }
            else
            {
                InventoryScreen.descLines = null;
            }
            scrollOffset = 0;
            GameCanvas.downPressed = false;
        }
    }

    private void handlePopupInput()                                   
    {
        if(GameCanvas.softLeftPressed|GameCanvas.firePressed)
        {
            if(buttonIndex == 0)
            {
                screenMode = 1;
            }
            else
            {

                screenMode = 2;
                if(InventoryScreen.slotGrid[0][0] != 0)
                {                    
                    InventoryScreen.showItemInfo(InventoryScreen.slotGrid[0],148);
                }
                else
                {
                    InventoryScreen.descLines = null;
                }
                spriteMenu.setSequence(7);
            }
            animating = true;
            GameCanvas.softLeftPressed = false;
            GameCanvas.firePressed = false;
        }        
        else if(GameCanvas.softRightPressed)
        {
            GameWorld.gameMode = 0;
            world.shop = null;
            currentTab = 0;
            GameWorld.shopOpen = false;
            GameCanvas.softRightPressed = false;
        }
        else if(GameCanvas.leftPressed|GameCanvas.rightPressed)
        {
            // left and right do nothing on the choose screen
        }
       
        else if(GameCanvas.upPressed | GameCanvas.downPressed)
        {
            buttonIndex = (buttonIndex == 0 ? 1 : 0);
            GameCanvas.upPressed = false;
            GameCanvas.downPressed = false;
        }
    }
   

    public void closeResult()
    {
        if(GameCanvas.softLeftPressed | GameCanvas.firePressed |GameCanvas.softRightPressed)
        {
            resultShown = false;
            animating = true;
            GameCanvas.softLeftPressed = false;
            GameCanvas.firePressed = false;
            GameCanvas.softRightPressed = false;
            if(resultCode == 3)
            {               
                GameCanvas.previousScreen = GameCanvas.state;
                GameCanvas.state = 16;
                GameCanvas.messageMode = 1;
                GameCanvas.messageType = 1;
                GameCanvas.messageStore.setType(GameCanvas.messageType);
            }
        }
    }

    public void handleQuantityInput()
    {
        if(GameCanvas.softLeftPressed)
        {            
            if(sellCount >= InventoryScreen.slotGrid[rowIndex * 6 + colIndex][1])
            {               
                GameWorld.gold += InventoryScreen.itemPrices[InventoryScreen.slotGrid[rowIndex * 6 + colIndex][0] - 1] / 2 * InventoryScreen.slotGrid[rowIndex * 6 + colIndex][1];
                int[] tmpSlot = {0};
                InventoryScreen.slotGrid[rowIndex * 6 + colIndex] = tmpSlot;
                InventoryScreen.descLines = null;

                GameWorld.consumableSlot = -1;
                GameWorld.buffSlot = -1;
                GameWorld.consumableSlot = InventoryScreen.findConsumableSlot();
                GameWorld.buffSlot = InventoryScreen.findBuffSlot();

            }
            else
            {                
                GameWorld.gold += InventoryScreen.itemPrices[InventoryScreen.slotGrid[rowIndex * 6 + colIndex][0] - 1] / 2 * sellCount;
                InventoryScreen.slotGrid[rowIndex * 6 + colIndex][1] -= sellCount;
            }
            sellDialogOpen = false;
            sellCount = 0;
            GameCanvas.softLeftPressed = false;
        }        
        else if(GameCanvas.softRightPressed)
        {
            sellDialogOpen = false;
            sellCount = 0;
            GameCanvas.softRightPressed = false;
        }
        else if(GameCanvas.zeroPressed)
        {
            sellCount *= 10;
            GameCanvas.zeroPressed = false;
        }
        else if(GameCanvas.lastKey == Canvas.KEY_NUM1)
        {
            sellCount = sellCount * 10 + 1;
            GameCanvas.lastKey = 0;
        }
        else if(GameCanvas.upPressed)
        {
            sellCount = sellCount * 10 + 2;
            GameCanvas.upPressed = false;
        }
        else if(GameCanvas.lastKey == Canvas.KEY_NUM3)
        {
            sellCount = sellCount * 10 + 3;
            GameCanvas.lastKey = 0;
        }
        else if(GameCanvas.leftPressed)
        {
            sellCount = sellCount * 10 + 4;
            GameCanvas.leftPressed = false;
        }
        else if(GameCanvas.firePressed)
        {
            sellCount = sellCount * 10 + 5;
            GameCanvas.firePressed = false;
        }
        else if(GameCanvas.rightPressed)
        {
            sellCount = sellCount * 10 + 6;
            GameCanvas.rightPressed = false;
        }
        else if(GameCanvas.lastKey == Canvas.KEY_NUM7)
        {
            sellCount = sellCount * 10 + 7;
            GameCanvas.lastKey = 0;
        }
        else if(GameCanvas.downPressed)
        {
            sellCount = sellCount * 10 + 8;
            GameCanvas.downPressed = false;
        }
        else if(GameCanvas.lastKey == Canvas.KEY_NUM9)
        {
            sellCount = sellCount * 10 + 9;
            GameCanvas.lastKey = 0;
        }
        if(sellCount > 999)
        {
            sellCount = 999;
        }        
    }

    public int[] getSelectedItem()                                    
    {
        int[] tmpItem = null;
        int n;
        int i=0;
        switch(currentTab)
        {
            case 0:                
                n = pageIndex * 6 + slotIndex;
                if(n < medicineList.length)
                {
                    tmpItem = medicineList[n];
                }
                else
                {
                    tmpItem = null;
                }
                break;
            case 1:               
                n = pageIndex * 6 + slotIndex;
                if(n < armorList.length)
                {
                    tmpItem = armorList[n];
                }
                else
                {
                    tmpItem = null;
                }
                break;
            case 2:                
                n = pageIndex * 6 + slotIndex;
                if(n < weaponList.length)
                {
                    tmpItem = weaponList[n];
                }
                else
                {
                    tmpItem = null;
                }
                break;
        }
        return tmpItem;        
    }

    public static boolean addItem(int[] item)                           
    {
        if(item[0] <= 8)
        {           
            for(int i = 0; i < InventoryScreen.slotGrid.length; i++)
            {
                if(InventoryScreen.slotGrid[i][0] == item[0])
                {
                    InventoryScreen.slotGrid[i][1]++;
                    return true;
                }
            }
        }        
        for(int j = 0; j < InventoryScreen.slotGrid.length; j++)
        {
            if(InventoryScreen.slotGrid[j][0] == 0)
            {
                // store a copy so the shop's item tables are never changed through the bag
                int[] copy = new int[item.length];
                System.arraycopy(item, 0, copy, 0, item.length);
                InventoryScreen.slotGrid[j] = copy;
                return true;
            }
        }
        return false;
    }

    private int[] toDigits(int n)                                   
    {
       
       
       
        int[] tmp = new int[1];
        if(n >= 0 && n < 9999999)
        {
            int f = 10;
            int len = 1;
            while(n / f != 0)
            {
                f *= 10;
                len++;
            }
            int[] digits = null;
            digits = new int[len];
            int m = 10;
            for(int i = digits.length - 1; i >= 0; i--)
            {
                digits[i] = n % m / (m / 10);
                m *= 10;
            }
            return digits;
        }
        return tmp;       
    }    
}
