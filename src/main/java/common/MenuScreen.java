package common;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.GameView;

/** This class stores all user interaction part of the game */
public final class MenuScreen
{
    /** The world this object is rendered in */
    private GameView owner;

    /** An array of items for each display mode menu */
    private int[][] menuItems;

    /** List of string constants used as the title of each menu */
    private int[] menuTitles={ 18, 19, 20, 44, 17, 6, 73, 0, 70 };

    /** List of menu modes that preceded each menu */
    private int[] previousModes = new int[ menuTitles.length ];

    /** List of menu cursors that were selected within the previous menu (once user goes another level down) */
    private int[] previousCursor = new int[ menuTitles.length ];

    /** Indicates current mode of the menu being displayed */
    public int screen;

    /** Index of the menu item currently in focus */
    public int cursor;

    /** The images used as background display for the menus */
    public Image[] backImages;

    /** Horizontal location of the menu item being displayed */
    private int selX;

    /** Vertical location of the menu item being displayed */
    private int selY;

    /** Horizontal sliding direction of the menu item being displayed */
    private int dirX;

    /** Vertical sliding direction of the menu item being displayed */
    private int dirY;

    /** Menu mode and cursor currently shown on screen */
    private int displayedMenuMode, displayedCursor;

    /** Value stored into settings[7] when a new game is started */
    private int newGameMode;

    /** Vertical location for base on which these menu items are based from */
    public int homeY;

    /** Vertical location the menu items slide out to */
    public int endY=GameView.screenHeight+(GameView.screenHeight>>2);

    /** Set this flag to true when screen slide animation is over */
    public boolean ready=false;

    /** Characters used for text entry */
    public char[] charset;

    /** Current state of the menu screen */
    public int state;

    /** Indicates when to blink the menu background */
    boolean blink=false;

    /** Characters indices for text entry */
    int[] charIndices = new int[6];

    private final void setState( int m )
    {
        if( m == 1 )
        {
            // Name entry starts on the first of the six letter positions.
            GameView.selectedItem=0;
        }
        else if( m==0 )
        {
            //Stop sliding and move the item back to its home position:
            dirY=0;
            dirX=0;
            selY=homeY;
        }
        //Set new state mode:
        state=m;
    }

    /** Creates all game menus */
    public MenuScreen( GameView w, int m )
    {
        GameView.setFont( GameView.largeFont );

        //Basic initialization:
        owner=w;
        homeY=GameView.screenHeight;
        // The back key on the main menu leads to the exit menu.
        previousModes[0]=4;
        selX=GameView.halfWidth;
        backImages=new Image[2];
        backImages[0]=GameView.loadImage( "BACK", 0 );
        backImages[1]=GameView.loadImage( "BACK", 1 );
        // Index 0 is a space, 1 to 26 are 'A' to 'Z', 27 to 36 are '0' to '9', and 37 is '!': i=27
        // gives '0'+0.
        charset=new char[ 38 ];
        charset[0]=' '; charset[ charset.length-1] ='!';
        for( int i=1; i < charset.length-1; i++ )
        {
            if( i < 26+1 )
            {
                charset[i]=(char)('A'+(i-1));
            }
            else
            {
                charset[i]=(char)('0'+(i-26-1));
            }
        }
        buildMenu( m );
    }

    /** Called whenever a new menu mode is selected */
    public final void buildMenu( int mode )
    {
        final int[][] menu={
            new int[]{ 19, 20, 50, 21, 22, 16 },// 0 Main menu
            new int[]{ 70 },// 1
            new int[]{ },// 2 Settings menu
            new int[]{ },// 3 Language menu
            new int[]{ 38, 36 },// 4 Exit menu
            new int[]{ 12, 13, 14 },// 5
            new int[]{ },// 6
            new int[]{ 64 },// 7
            new int[]{ 48, 23 }// 8
        };

        //Settings menu, with a language entry when more than one language is available:
        if( owner.languageCount > 1 )
        {
            // The item id carries the current state: sound is 25 when settings[13] is 1 and 26
            // when it is 0; vibration is 28 when settings[14] is 0 and 29 otherwise. handleKey
            // treats both ids of a pair as the same toggle.
            menu[2]=new int[]{ 44, 25+( 1-GameView.settings[13] ), 28+GameView.settings[14] };
        }
        else
        {
            menu[2]=new int[]{ 25+( 1-GameView.settings[13] ), 28+GameView.settings[14] };
        }

        boolean custom=GameView.settings[6] != 0;
        if( GameView.settings[9] > 0 || custom )
        {
            menuTitles[6]=73;

            //First get the number of available entries:
            int c=GameView.toTier( GameView.settings[9] )+1;

            //Prepare the corresponding number of menu items:
            menu[6]=new int[c];
            // One entry per tier, ids 74, 75, ...; selecting one sets level to (item-74)*3+1, so
            // 74 gives level 1 and 75 gives level 4.
            for( int i=0; i < menu[6].length; i++ ) menu[6][i]=74+i;

            //Next prepare the menu of available modes:
            int[] t=new int[5];
            // c starts at -1 so each ++c writes the next free slot and ends as the last used
            // index; tt then holds exactly c+1 entries, at most 4 of the 5.
            c=-1;
            t[++c]=70;
            if( GameView.settings[9] > 0 || custom )
            {
                t[++c]=73;
                if( GameView.settings[9] > 3 || custom )
                {
                    t[++c]=72;
                }
                if( custom )
                {
                    t[++c]=71;
                }
            }

            //Now simply copy any used indices to the menu:
            int[] tt=new int[c+1];
            for( int i=0; i <= c; i++ ) tt[i]=t[i];
            menu[1]=tt;
        }

        //One item per available language:
        menu[3]=new int[ owner.languageCount ];
        for( int i=0; i < owner.languageCount; i++ ) menu[3][i]=30+i;

        // Screen 5 always opens with its first item.
        if( screen == 5 ) cursor=0;

        // In this case, menu 8 offers only item 23.
        if( custom && GameView.settings[ 5 ] >= 10 )
        {
            menu[8]=new int[1];
            menu[8][0]=23;
        }

        //Now update references for menu items:
        menuItems=menu;

        //Setup animation:
        dirY=1;
        // Only for modes other than 0 does the item start at endY and slide in; for mode 0,
        // setState below resets selY to homeY and dirY to 0.
        selY=endY;

        owner.rightCommand=4;
        owner.leftCommand=5;

        //Next change mode:
        setState( mode );
    }

    /** Destroys necessary objects */
    public final synchronized void freeImages()
    {
        GameView.clearArray( backImages );
        backImages=null;

        GameView.releaseSound( 1 );

        //Finally ask garbage collector to free the previously used objects
        System.gc();
    }

    /** Use this function to submit the entered name to the high scores */
    private final void submitName()
    {
        //Create new temporary string to build the name from letter indices:
        StringBuffer b=new StringBuffer();
        // Index 0 becomes a space in the saved name, though paint shows it as '_'.
        for( int q=0; q < 6; q++ ) b.append( String.valueOf( charset[ charIndices[q] ] ) );

        //Now call score saving procedure:
        int[] scores={ GameView.gold };
        owner.saveScore( b.toString(), scores, false );

        //And switch to new state:
        setState( 2 );
    }

    /** Processes any possible keys */
    public final void handleKey( int key )
    {
        //Enter name screen:
        if( state==1 )
        {
            int n=GameView.selectedItem;

            // This key code submits from any position; -51 only moves right.
            if( key==-50 ) submitName();
            //Move between letter positions:
            else if( key==-51||key==Canvas.RIGHT ) n=( n+1 ) %charIndices.length;
            else if( key==Canvas.LEFT ) n=( n+charIndices.length-1 ) %charIndices.length;
            //Scroll through the characters of the selected position:
            else if( key==Canvas.DOWN ) { if( ++charIndices[ n ] >= charset.length ) charIndices[n]=0; }
            else if( key==Canvas.UP ) { if( --charIndices[ n ] < 0 ) charIndices[n]=charset.length-1; }
            else if( key==Canvas.FIRE )
            {
                //if last position, then submit, otherwise advance to the next position:
                if( n < charIndices.length-1 ) n++;
                else submitName();
            }
            //Store cursor selection back:
            GameView.selectedItem=n;
        }
        //High scores screen:
        else if( state==2 )
        {
            if( key==-51 )
            {
                //Return to main page:
                setState( 0 );
                // Back from the high scores returns to the menu. If the game is finished, the
                // owner moves to state 66 as well.
                if( owner.finished ) owner.setState( 66 );
                ready=true;
            }
        }
        else
        {
            //If screen is sliding, ignore keypresses:
            if( dirX!=0||dirY!=0 ) return;

            // This checks the displayed mode, so on the exit menu fire quits whatever the cursor
            // is.
            if( displayedMenuMode==4&&( key==-50||key==Canvas.FIRE ) ) owner.shutdown();
            //Select the previous item:
            else if( key==Canvas.LEFT && menuItems[ screen ].length > 1 )
            {
                dirX=-1;
                cursor = ( cursor > 0 ? cursor-1 : menuItems[screen].length-1 );
            }
            //Select the next item:
            else if( key==Canvas.RIGHT && menuItems[ screen ].length > 1 )
            {
                dirX=1;
                cursor = ( cursor >= menuItems[ screen ].length-1 ? 0 : cursor+1 );
            }
            else if( key==Canvas.FIRE||key==-50 )
            {
                int item=menuItems[screen][cursor], n=screen, c=cursor;

                if( item==23 ) {
                    // Existing progress goes through screen 7 (item 64 resets it) before a new
                    // game. With none, it goes straight to screen 5.
                    if( GameView.settings[ 5 ] > 0 ) screen=7;
                    else { screen=5; GameView.level=1; } }
                else if( item==70 ) {
                    GameView.settings[8]=0; screen=8; }
                else if( item==72 ) {
                    GameView.settings[8]=2; GameView.settings[7]=1;
                    owner.setState( 16 ); }
                else if( item==73 ) {
                    screen=6; }
                else if( item==71 ) {
                    GameView.settings[8]=1;
                    newGameMode=1;
                    GameView.settings[7]=1;
                    GameView.level=0;
                    owner.setState( 16 ); }
                else if( item==64 ) {
                    //Reset progress for a new game:
                    for( int i=0; i < 5; i++ ) GameView.settings[i]=0;
                    GameView.settings[8]=0;
                    GameView.settings[5]=1;
                    GameView.settings[7]=newGameMode;
                    GameView.settings[0]=3;
                    GameView.settings[3]=0;
                    GameView.settings[11]=0;
                    GameView.gold=0;
                    GameView.level=1;
                    screen=5; }
                else if( item==16 ) {
                    screen=4; }
                else if( item==19 ) {
                    if( GameView.settings[5]==0 && GameView.settings[6]==0 ) screen=5;
                    else screen=1; }
                else if( item==20 ) {
                    screen=2; }
                else if( item==44 ) {
                    screen=3; }
                //Toggle sound:
                else if( item==25||item==26 ) {
                    // The toggle assumes settings[13] is 0 or 1; the vibration toggle below maps
                    // any nonzero value to 0.
                    GameView.settings[13]=1-GameView.settings[13];
                    GameView.saveSettings( false );
                    if( GameView.settings[13] != 0 ) GameView.playSound( 1, true );
                    else GameView.stopSound( 1 ); }
                //Toggle vibration:
                else if( item==29||item==28 ) {
                    GameView.settings[14]=GameView.settings[14] != 0 ? 0 : 1;
                    GameView.saveSettings( false );
                    if( GameView.settings[14] != 0 ) GameView.vibrate( 1000 ); }
                else if( item==67 ) {
                    //Cycle through three values:
                    switch( GameView.settings[15] )
                    {
                        case 0:
                            GameView.settings[15]=1;
                            break;
                        case 1:
                            GameView.settings[15]=2;
                            break;
                        case 2:
                            GameView.settings[15]=0;
                            break;
                        // Values outside 0 to 2 are left as they are, but still saved.
                        default:
                            break;
                    }
                    GameView.saveSettings( false ); }
                else if( screen==5 ) {
                    GameView.settings[7]=cursor;
                    owner.setState( 16 );
                    GameView.saveSettings( false ); }
                else if( item==36 ) {
                    owner.shutdown(); }
                else if( item==38 ) {
                    screen=0; }
                else if( item==50 ) {
                    setState( 2 ); }
                else if( item==22 ) {
                    owner.setState( 66 ); }
                else if( item==21 ) {
                    owner.setState( 65 ); }
                else if( item >= 30 && item < 30+owner.languageCount )
                {
                    owner.loadLanguage( item-30 );
                    System.gc();

                    //Save new settings:
                    GameView.settings[12]=item-30;
                    GameView.saveSettings( false );

                    //Finally rebuild menu using updated strings:
                    buildMenu( 0 );

                    //Return to the previous menu without any sliding:
                    cursor=previousCursor[screen];
                    screen=previousModes[screen];
                    displayedCursor=cursor;
                    displayedMenuMode=screen;
                    dirY=0;
                    dirX=0;
                    selY=homeY;
                    return;
                }
                else if( item==48 ) {
                    GameView.settings[8]=0;
                    GameView.level=GameView.settings[5];
                    GameView.gold=GameView.settings[11];
                    owner.setState( 16 ); }
                else if( screen==6 ) {
                    GameView.level=( item-74 )*3+1;
                    GameView.settings[8]=3;
                    owner.setState( 16 ); }

                //If the menu changed, remember where it was entered from:
                if( n != screen )
                {
                    cursor=0;
                    previousModes[screen]=n; previousCursor[screen]=c;
                }

                // The item slides out even when the screen is unchanged, so a toggled setting gets
                // a rebuilt label (for example 25 to 26) once paint rebuilds the menu off-screen.
                dirY=-1;
            }
            //Return to the previous menu:
            else if( key==-51 && previousModes[screen] != 7 )
            {
                cursor=previousCursor[screen];
                screen=previousModes[screen];
                dirY=-1;
            }

            // At endY the next frame's step pushes selY past endY, so the rebuild happens on the
            // first frame instead of after a full slide.
            if( displayedMenuMode==4 || ( displayedMenuMode==1&&screen==4 ) )
            {
                selY=endY;
            }
        }
    }

    /** Renders the current menu screen using the provided graphics object */
    public final void paint( Graphics g )
    {
        int backHighlight;
        int frontHighlight;
        if( state==1 )
        {
            GameView.setFont( GameView.largeFont );
            int cw=GameView.charWidth<<1;
            GameView.fillGradientBar( g, true, 0, 0, GameView.viewWidth, GameView.viewHeight, 0x9B1300, 0 );
            GameView.drawBottomBar( g );
            GameView.drawText( g, GameView.getString( 50 ), GameView.halfWidth, GameView.screenHeight>>4, 1 );
            GameView.drawText( g, GameView.getString( 45 ), GameView.halfWidth, GameView.screenHeight/3+GameView.lineHeight/2, 1 );
            //Horizontal position of the selected letter:
            int c=GameView.halfWidth+cw*( GameView.selectedItem-2 )-1;
            int t=GameView.halfHeight+3;
            for( int i=0; i < 6; i++ )
            {
                String s=String.valueOf( charset[ charIndices[ i ] ] );
                // A blank letter is drawn as '_' so the empty slot stays visible.
                if( charIndices[ i ]==0 ) s="_";
                GameView.drawText( g, s, GameView.halfWidth+cw*( i-2 ), t, 1 );
            }
            //Draw triangles above and below the selected letter:
            g.setColor( 0xDD0011 );
            g.setClip( 0, 0, GameView.screenWidth, GameView.screenHeight );
            t--;
            c--;
            g.fillTriangle( c, t-( cw>>1 ), c-cw/3, t, c+cw/3, t );
            int b=t+( GameView.lineHeight+3 );
            c++;
            g.fillTriangle( c, b+( cw>>1 ), c-cw/3, b, c+cw/3, b );
            GameView.drawText( g, GameView.getString( 54 )+": "+GameView.gold, GameView.halfWidth, ( GameView.screenHeight>>1 )+GameView.lineHeight*3, 1 );
            g.setColor( 0xDD0011 );
            g.setClip( 0, 0, GameView.screenWidth, GameView.screenHeight );
            backHighlight=5;
            frontHighlight=-1;
        }
        else if( state==2 )
        {
            int linePos;
            // Short screens use fixed offsets from the top instead of a quarter of the height.
            if( GameView.screenHeight < 128 ) linePos=4+GameView.lineHeight*2;
            else linePos=( GameView.screenHeight>>2 )+GameView.lineHeight;
            GameView.fillGradientBar( g, true, 0, 0, GameView.viewWidth, GameView.viewHeight, 0x9B1300, 0 );
            GameView.drawBottomBar( g );
            g.setClip( 0, 0, GameView.screenWidth, GameView.screenHeight );
            g.setColor( 0xEEEEEE );
            g.drawLine( GameView.screenWidth>>5, linePos, GameView.screenWidth-( GameView.screenWidth>>5 ), linePos );
            g.setColor( 0 );
            g.drawLine( GameView.screenWidth>>5, linePos+1, GameView.screenWidth-( GameView.screenWidth>>5 ), linePos+1 );
            if( GameView.screenHeight < 128 ) linePos=2+GameView.lineHeight;
            else linePos=GameView.screenHeight>>2;
            //Draw title:
            GameView.drawText( g, GameView.getString( 50 ), GameView.halfWidth, GameView.screenHeight < 128 ? 1 : GameView.screenHeight>>4, 1 );
            //Draw left side:
            GameView.drawText( g, GameView.getString( 49 ), GameView.screenWidth>>5, linePos, 0 );
            //Draw right side:
            GameView.drawText( g, GameView.getString( 54 ), GameView.screenWidth-( GameView.screenWidth>>5 ), linePos, 2 );
            linePos+=GameView.lineHeight/2;
            //Draw scores:
            for( int i=0; i < 5; i++ )
            {
                linePos+=GameView.lineHeight;
                //Print name:
                GameView.drawText( g, owner.highScores[i][0], GameView.screenWidth>>5, linePos, 0 );
                //Print score:
                GameView.drawText( g, owner.highScores[i][1], GameView.screenWidth-( GameView.screenWidth>>5 ), linePos, 2 );
            }
            backHighlight=-1;
            frontHighlight=4;
        }
        else
        {
            //Update blink:
            long time=System.currentTimeMillis();
            // time & 0x3FFF repeats every 16384 ms, so the background flickers only in the last
            // 1384 ms of each cycle, switching about every 64 ms.
            if( ( time & 0x3FFF ) > 15000 )
            {
                if( ( time & 255 ) < 128 ) blink=( time & 127 ) <= 64;
                else blink=( time & 127 ) > 64;
            }
            else blink=false;

            if( blink )
            {
                GameView.fillGradientBar( g, true, 0, 0, GameView.screenWidth, GameView.screenHeight, 0xFFFFFF, 0x56B8CE );
                // Vibrates on every frame drawn while the background flickers.
                GameView.vibrate( 30 );
            }
            else
            {
                GameView.clearScreen( g, 0 );
            }
            g.setClip( 0, 0, GameView.screenWidth, GameView.screenHeight );
            g.drawImage( backImages[ blink ? 1 : 0 ], 0, 0, 0 );

            //Slide the menu item towards its target:
            if( ready )
            {
                if( dirY != 0 )
                {
                    // The step grows with distance from homeY and frameDelta, plus 1 so it never
                    // stalls: 64 px away with frameDelta 16 gives (64*16>>6)+1 = 17 px.
                    selY+=( dirY > 0 ? -( ( selY-homeY )*GameView.frameDelta >> 6 )-1 : ( ( selY-homeY )*GameView.frameDelta >> 6 )+1 );
                    if( dirY > 0 && selY < homeY ) { selY=homeY; dirY=0; }
                    //Once out of sight, rebuild the menu and show the new one:
                    if( dirY < 0 && selY > endY )
                    {
                        dirY=1;
                        // buildMenu(0) ends in setState(0), which clears dirY and puts the item at
                        // homeY, so the new menu shows in place at once.
                        buildMenu( 0 );
                        displayedMenuMode=screen;
                        displayedCursor=cursor;
                    }
                }
                if( dirX > 0 )
                {
                    if( selX <= GameView.halfWidth )
                    {
                        // Going out, the step grows as the item leaves the centre; the +1 and the
                        // clamp keep the step at one pixel or more.
                        int n=( ( GameView.halfWidth-selX )*GameView.frameDelta >> 7 )+1;
                        if( n <= 0 ) n=1;
                        selX-=n;
                        //If the item went out of sight, bring the new one in from the right:
                        if( selX < -GameView.halfWidth )
                        {
                            displayedCursor=cursor;
                            // The new item re-enters from the right at 3*halfWidth and slows down
                            // as it nears the centre.
                            selX=GameView.halfWidth*3;
                        }
                    }
                    else
                    {
                        int n=( ( selX-GameView.halfWidth )*GameView.frameDelta >> 7 )+1;
                        if( n <= 0 ) n=1;
                        selX-=n;
                        if( selX <= GameView.halfWidth ) { selX=GameView.halfWidth; dirX=0; }
                    }
                }
                else if( dirX < 0 )
                {
                    if( selX >= GameView.halfWidth )
                    {
                        // Mirror of the right-slide case: with screenWidth = 2*halfWidth this is
                        // selX-halfWidth, the distance past the centre.
                        int n=( ( GameView.halfWidth-( GameView.screenWidth-selX ) )*GameView.frameDelta >> 7 )+1;
                        if( n <= 0 ) n=1;
                        selX+=n;
                        //If the item went out of sight, bring the new one in from the left:
                        if( selX > GameView.screenWidth )
                        {
                            displayedCursor=cursor;
                            // The new item re-enters from the left at -halfWidth.
                            selX=-GameView.halfWidth;
                        }
                    }
                    else
                    {
                        int n=( ( GameView.halfWidth-selX )*GameView.frameDelta >> 7 )+1;
                        if( n <= 0 ) n=1;
                        selX+=n;
                        if( selX >= GameView.halfWidth ) { selX=GameView.halfWidth; dirX=0; }
                    }
                }
            }
            GameView.drawFrame( g );
            if( ready )
            {
                //Draw menu title:
                GameView.setFont( GameView.smallFont );
                // Title and item use the displayed mode and cursor, so they change only when the
                // slide swaps them in, not when a key is pressed.
                GameView.drawText( g, GameView.getString( menuTitles[displayedMenuMode] ), GameView.halfWidth, GameView.screenHeight-GameView.barHeight, 9 );
                GameView.setFont( GameView.largeFont );
                // The exit menu shows no item, only its title and soft keys.
                if( displayedMenuMode != 4 )
                {
                    GameView.drawText( g, GameView.getString( menuItems[displayedMenuMode][displayedCursor] ), selX, selY, 9 );
                    //Draw arrows around the item when there is more than one:
                    if( dirX==0 && dirY==0 && menuItems[ screen ].length > 1 )
                    {
                        // Half the text width plus one character: 6 characters at charWidth 8 give
                        // 24+8 = 32, so the arrows sit 24 px from selX.
                        int n=( GameView.getString( menuItems[displayedMenuMode][displayedCursor] ).length()*GameView.charWidth >> 1 )+GameView.charWidth;
                        GameView.drawText( g, "< ", selX-n+GameView.charWidth, selY, 10 );
                        GameView.drawText( g, " >", selX+n-GameView.charWidth, selY, 8 );
                    }
                }
            }
            backHighlight=owner.leftCommand;
            // The exit menu uses highlight 2 instead of the owner's right command.
            if( previousModes[screen] != 7 ) frontHighlight=( displayedMenuMode==4 ) ? 2 : owner.rightCommand;
            else frontHighlight=-1;
        }
        owner.drawSoftKeys( g, backHighlight, frontHighlight );
    }

}
