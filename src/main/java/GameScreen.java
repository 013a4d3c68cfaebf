/*
 * Runs one game level: the player object moves across the screen by itself, reverses and drops by
 * playerStepY at each edge, and fires shots at stacks of blocks while two spawner objects cross
 * the screen and release shooters. run() is the frame loop, queued with callSerially and paced to
 * 50 ms by limitFrameRate. Each frame moves shots and shooters, animates effects, then calls
 * updatePlayer, resolveBlockHits and updateSpawners, counts down the time and repaints. All
 * objects sit in three fixed pools (blocks, effects, units) whose slots are reused, and each pool
 * is drawn through its own LayerManager. Keys set bits in keyMask for updatePlayer, and while a
 * message is up the game waits for a mapped key. saveGame and loadGame write and read the whole
 * state in one fixed field order, which must stay the same in both.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// ゲーム本体の画面

final class GameScreen extends Canvas implements Runnable 
{
  // 0:プレイ中 1:中断メニューへ移行済み 2:ゲームオーバー
  private static int gameMode;
  // キー入力とゲーム状態の管理
  private int keyMask = 0;
  /**
   * Set by every key press except KEY_NUM9 and cleared by every release; keyPressed uses it to
   * lift the pause flag.
   */
  private boolean keyHeld = false;
  /**
   * Raw code of the latest press; run() opens the in-game menu when its absolute value is 21 or
   * 22, then zeros it.
   */
  private int lastKey = 0;
  // 小さな文字列バッファの再利用
  private final StringBuffer hudBuffer = new StringBuffer();
  /**
   * Text of the current overlay message; showMessage refills it and paint passes it to
   * GameMidlet.drawButton while messageVisible is set.
   */
  private final StringBuffer messageText = new StringBuffer();
  /**
   * Playfield width in pixels; the constructor sets 176, which matches the fixed 176 used by paint
   * and the HUD image.
   */
  private int screenWidth;
  /**
   * Reference line for the ground: blocks stack upward from it, shots and shooters more than 13 px
   * below it are removed, and message drawing is clipped to it.
   */
  private int floorY;
  /**
   * While true, run() skips all game logic and waits for a key in keyMask.
   */
  private boolean messageVisible = false;
  /**
   * Set by resolveBlockHits when no block is left; the key that dismisses the success message then
   * advances the stage before startLevel.
   */
  private boolean levelWon = false;
  /**
   * Set by hideNotify and cleared by key presses or showNotify; while set, run() skips the game
   * logic and paint shows the paused caption.
   */
  private boolean paused = false;
  /**
   * Makes firing edge-triggered: one shot per press of the fire key, armed again only once the
   * fire bit is clear.
   */
  private boolean fireLatched = false;
  private final Random random = new Random();
  /**
   * 0 moves the player right by playerStep each frame and 1 moves it left; it flips at the screen
   * edges and also picks the player's sprite frame.
   */
  private int playerDirection;
  private int playerStep;
  private int playerStepY;
  private int idleCounter;
  private int spawnTimer;
  /**
   * Lowered by 40 each game frame; once it reaches zero the game ends with a time-out message.
   */
  private int timeLeft;
  /**
   * Amount taken from the four spawner countdowns each frame; startLevel sets it to 45.
   */
  private int timeDecrement;
  /**
   * Steering budget from 0 to 3000: each frame of manual steering costs 30 and each frame without
   * it gives back 30, so a full gauge allows 100 frames of steering.
   */
  private int moveEnergy;
  /**
   * 0 while the player is alive; updatePlayer runs phases 1 to 3 of the death sequence and run()
   * ends phase 4.
   */
  private int deathPhase;
  /**
   * Damage of each new shot and the value passed to GameMidlet.bombSprite; resetShotCount sets it
   * back to 1 each level and items raise it.
   */
  private int bulletType;
  /**
   * Shots the player may still fire this level; set by resetShotCount and raised by items.
   */
  private int shotsLeft;
  /**
   * Cap on player shots in flight at once: 3 at level start, raised by items to at most 5.
   */
  private int maxShots;
  /**
   * Four spawner countdowns, each lowered by timeDecrement per frame: the timers hold back each
   * spawner's pass and the intervals space out its shooters.
   */
  private int rightSpawnTimer;
  private int leftSpawnTimer;
  private int rightSpawnInterval;
  private int leftSpawnInterval;
  /**
   * Shared by all debris effects so their animations advance on alternate visits.
   */
  private int frameTick=0;
  private GameMidlet midlet;
  private static long lastTickTime = 0L;
  private boolean needsFullRepaint;
  /**
   * Marks the HUD image as stale; paint rebuilds it and shows it on a later frame.
   */
  private boolean hudDirty;
  /**
   * Off-screen 176 by 13 strip that holds score, lives, stage, shots left and shot pips.
   */
  private Image hudImage;
  private Image backgroundImage;
  private Image foregroundImage;  //地面
  /**
   * Set to units[0] by startLevel; loadUnits sets it to whichever loaded unit has shrinkHitbox
   * set.
   */
  private GameObject player = null;
  /**
   * startLevel places the two spawners in units[1] and units[2]; on load they are found again by
   * their isPlane and isVehicle flags.
   */
  private GameObject rightSpawner = null;
  private GameObject leftSpawner = null;
  /**
   * Fixed pools of 60 blocks, 50 effects and 50 units; slots are marked not live and reused rather
   * than allocated per object.
   */
  private GameObject[] blocks;
  private GameObject[] effects;
  private GameObject[] units;
  private int blockCount;
  private int effectCount;
  private int unitCount;
  private boolean messageCentered;
  private int explosionRepeats;
  /**
   * Index of the loaded background pair, -1 until the first load; loadBackground compares it so an
   * unchanged pair is not reloaded.
   */
  private int backgroundIndex;
  /**
   * One LayerManager per pool; startLevel and loadGame replace all three, so every live sprite is
   * appended again after each rebuild.
   */
  private LayerManager blockLayer = null;
  private LayerManager effectLayer = null;
  private LayerManager unitLayer = null;
  /**
   * Builds every pool slot first, then resets lives, stage and score and lays out the first level;
   * startLevel needs the pools to exist because it takes units[0..2] and fills blocks.
   */
  GameScreen( ) 
  {
    super();
    this.setFullScreenMode(true);
    midlet = GameMidlet.midlet;
    GameMidlet.lives = 3;  //残機3
    GameMidlet.stage  = 0;    //レベル1
    GameMidlet.score     = 0;  //得点の初期値
    backgroundIndex = -1; //背景は最初は絶対に読みこまれる
    blocks  = new GameObject[60];
    for(int i = 0; i < 60; i++) blocks[i] = new GameObject();
    effects  = new GameObject[50];
    for(int i = 0; i < 50; i++) effects[i] = new GameObject();
    units    = new GameObject[50];
    for(int i = 0; i < 50; i++) units[i] = new GameObject();
    blockCount = 0;
    screenWidth = 176;    //176
    floorY = 191;         //191
    paused = false;
    messageVisible = false;
    GameMidlet.paused = true;
    startLevel(); //開始準備はここで
    gameMode = 0;
    // Created after startLevel, which only sets hudDirty; the first paint then draws the HUD into
    // this image.
    hudImage    = Image.createImage(176, 13);
  }
  /**
   * Drops every sprite, pool, layer and image reference and then asks for a collection; after this
   * the screen can no longer run or paint, since its pools and layers are null.
   */
  final void release()
  {
    int i, j;
    for( i = 0, j = this.blocks.length; i < j; i++ )
    {
        blocks[i].sprite = null;
        blocks[i] = null;
    }
    blocks  = null;
    for( i = 0, j = this.effects.length; i < j; i++ )
    {
      effects[i].sprite = null;
      effects[i] = null;
    }
    effects  = null;
    for( i = 0, j = this.units.length; i < j; i++ )  
    {
        units[i].sprite = null;  
        units[i] = null;  
    }    
    units    = null;
    blockLayer = null;
    effectLayer = null;
    unitLayer = null;
    hudImage = null;
    backgroundImage = null;
    foregroundImage = null;
    player = null;
    rightSpawner = null;
    leftSpawner = null;
    
    System.gc();
  }
  /**
   * Clears the sign bit of a random int so the remainder lies in 0 to rand - 1, e.g. nextRandom(4)
   * gives 0 to 3. rand must be positive: zero makes the remainder throw ArithmeticException.
   */
  private int nextRandom( int rand )  
  {
    return (random.nextInt() & Integer.MAX_VALUE) % rand;
  }
  // ---------------------------
  // メッセージ・フレーム計算
  // ---------------------------
  private void showMessage(String message, boolean centered) 
  {
    // Clearing keyMask means a key held when the message appears does not dismiss it; run() waits
    // for a fresh press of one of the five mapped keys, since other keys set no bit.
    messageVisible = true;
    messageText.setLength(0);
    messageText.append( message );
    messageCentered = centered;
    keyMask = 0;
  }
  /**
   * Pads each frame to 50 ms, about 20 frames a second, then queues the next run() on the event
   * thread. Example: a frame that took 30 ms sleeps 20 ms, and one that took 60 ms does not sleep.
   * Each call queues exactly one more run(), so only one chain of frames should be started.
   */
  private void limitFrameRate(long startTime, long endTime)
  {
    long elapsed = endTime - startTime;
    if (elapsed < 50L)
    try
    {
      java.lang.Thread.sleep(50L - elapsed);
    }
    catch (Exception e)
    {
      System.err.println("Exception : " + e.toString());
    }
    Display.getDisplay(this.midlet).callSerially(this);
  }
  // ---------------------------
  // ゲームステートの復元
  // ---------------------------
  private void loadUnits(GameObject[] units, DataInputStream in) throws IOException
  {
      // Reads a count, then that many records in the exact field order saveUnits writes. Each
      // record goes into a slot from acquireUnit, gets its sprite rebuilt from the sprite sheet,
      // and is appended to the layer that matches the array passed in. After clearUnits the loaded
      // objects fill the lowest slots one by one, so their slot indices can differ from those
      // before the save.
      int i, count, x, y, w, h;
      GameObject cell;
      Image bmp;
      count = in.readInt();
      for( i = 0; i < count; i++ )
      {
          cell      = acquireUnit(units);
          x         = in.readInt();
          y         = in.readInt();
          cell.speed   = in.readInt();    //移動速度
          cell.moveDelay   = in.readInt();
          cell.direction   = in.readInt();    //移動方向
          cell.active    = in.readBoolean();
          cell.health      = in.readInt();  
          cell.dying       = in.readBoolean();
          cell.startHealth    = in.readInt();
          cell.live      = in.readBoolean();
          cell.isExplosion          = in.readBoolean();
          cell.isBlock     = in.readBoolean();
          cell.isPlane          = in.readBoolean();
          cell.isVehicle       = in.readBoolean();
          cell.shrinkHitbox        = in.readBoolean();
          cell.isItem       = in.readBoolean();
          cell.isBurst = in.readBoolean();
          cell.isBomb     = in.readBoolean();
          cell.isShooter     = in.readBoolean();
          cell.isDebris = in.readBoolean();
          cell.isHitFlash  = in.readBoolean();
          cell.type      = in.readInt();
          w = in.readInt();
          h = in.readInt();
          // The frame width depends on the role flag: an explosion is 5 frames, a hit flash or
          // debris is 3, a burst is 6. Other objects use the saved frame size.
          bmp = GameMidlet.spriteSheet.getImage(cell.type);
          if( cell.isExplosion )
            cell.sprite = new Sprite(bmp, bmp.getWidth()/5, bmp.getHeight());
          else
            if( cell.isHitFlash )
              cell.sprite = new Sprite(bmp, bmp.getWidth()/3, bmp.getHeight());
            else 
              if( cell.isDebris ) 
                cell.sprite = new Sprite(bmp, bmp.getWidth()/3, bmp.getHeight());
              else
                if( cell.isBurst ) 
                  cell.sprite = new Sprite(bmp, bmp.getWidth()/6, bmp.getHeight());
                else
                  if( cell.isItem ) 
                  {
                    // An item keeps its saved frame size, and its frame is restored from health,
                    // which also picks its reward when it is collected.
                    cell.sprite = new Sprite(GameMidlet.spriteSheet.getImage(cell.type), w, h);
                    cell.sprite.setFrame(cell.health);
                  }
                  else
                  {
                    cell.sprite = new Sprite(GameMidlet.spriteSheet.getImage(cell.type), w, h);
                  }
          // Role flags, not slot positions, decide which loaded units become the player and the
          // two spawners.
          cell.setPosition(x, y);
          if( cell.shrinkHitbox ) player = cell;
          if( cell.isPlane ) rightSpawner = cell;
          if( cell.isVehicle ) leftSpawner = cell;
          // Identity checks pick the layer, so this method works only with the three pool arrays
          // of this class.
          if( units == blocks ) blockLayer.append(cell.sprite);
          if( units == effects ) effectLayer.append(cell.sprite);
          if( units == this.units ) unitLayer.append(cell.sprite);
          // live is forced to true because saveUnits writes only live objects.
          cell.live = true;
      }
  }
  
  // ---------------------------
  // ゲームステートの復元(失敗時は新規に開始して保存)
  // ---------------------------
    
  public final void loadGame()
  {
    // Rebuilds the layers and empties all pools before reading, so if the read fails startLevel
    // can rebuild from an empty state. Only the first record the enumeration returns is read;
    // lives, stage and score go to GameMidlet and the rest to this screen.
    blockLayer = new LayerManager();
    effectLayer = new LayerManager();
    unitLayer = new LayerManager();
    clearUnits(blocks);
    clearUnits(effects);
    clearUnits(units);
    blockCount = 0;
    effectCount = 0;
    unitCount = 0;
    System.gc();
    RecordStore store = null;
    boolean failed = false;
    try
    {
        // Opened without create, so a missing store throws and takes the failure path below.
        store = RecordStore.openRecordStore("C", false);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        int recordId = records.nextRecordId();
        records.destroy();
        byte[] data = store.getRecord(recordId);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        GameMidlet.lives = in.readInt();     //残機
        GameMidlet.stage = in.readInt();     //ステージ
        GameMidlet.score = in.readInt();     //得点
          playerDirection = in.readInt();
          playerStep = in.readInt();
          playerStepY = in.readInt();
          idleCounter = in.readInt();
          spawnTimer = in.readInt();
          timeLeft = in.readInt();
          timeDecrement = in.readInt();
          moveEnergy = in.readInt();
          deathPhase = in.readInt();
          bulletType = in.readInt();
          shotsLeft = in.readInt();
          maxShots = in.readInt();
          rightSpawnTimer = in.readInt();
          leftSpawnTimer = in.readInt();
          rightSpawnInterval = in.readInt();
          leftSpawnInterval = in.readInt();
          frameTick = in.readInt();
        // The three pools must be read in the same order saveGame writes them.
        loadUnits(blocks, in);
        loadUnits(effects, in);
        loadUnits(units, in);
    }
    catch (Exception e)
    {
      failed = true;
      System.err.println("GameScreen.loadGame() - exception : " + e.toString());
    }
    finally
    {
        if(store != null) try { store.closeRecordStore(); }catch(Exception e){}
    }
    // On any read failure a new game at stage 0 with 3 lives is built and its record written.
    if(failed == true)
    {
      GameMidlet.lives = 3;     //残機3
      GameMidlet.stage  = 0;    //ステージ
      GameMidlet.score     = 0;  //得点の初期値
      this.startLevel(); //開始準備はここで
      this.saveGame( true );
    }
    messageVisible = false;
    // A save made during a crash message holds no player: the message is shown again, and the
    // next key goes on from it.
    if( !player.shrinkHitbox ) showMessage(GameMidlet.lives > 0 ? "life lost!" : "game over!", false);
    // A load resumes in plain play: no win pending, not paused, fire armed, and a full repaint on
    // the next paint.
    levelWon = false;
    paused = false;
    fireLatched = false;
    needsFullRepaint = true;
    // Called again so that a stage read from the record gets its own background; it does nothing
    // if the background index is unchanged.
    loadBackground();
  }

  // ---------------------------
  // ゲームステートの保存
  // ---------------------------
  private void saveUnits(GameObject[] units, DataOutputStream out) throws IOException
  {
    // Writes only live objects, each as position, movement fields, flags, type and the sprite's
    // frame width and height, in the order loadUnits reads them. Any field added here must be
    // added there at the same place.
    int count = 0;
    int i, y;
    for( GameObject u : units )
    {
      // The count goes first, so loadUnits knows how many entries follow. Only live
      // objects are counted and written.
      if( u.live ) count++;
    }
    out.writeInt(count);
    for( i = 0, y = units.length; i < y; i++ )
    {
      if (units[i].live)
      {
        GameObject cell = units[i];
        out.writeInt(cell.x);
        out.writeInt(cell.y);
        out.writeInt(cell.speed);   //移動速度
        out.writeInt(cell.moveDelay);
        out.writeInt(cell.direction);   //移動方向
        out.writeBoolean(cell.active);
        out.writeInt(cell.health);
        out.writeBoolean(cell.dying);
        out.writeInt(cell.startHealth);
        out.writeBoolean(cell.live);
        out.writeBoolean(cell.isExplosion);
        out.writeBoolean(cell.isBlock);
        out.writeBoolean(cell.isPlane);
        out.writeBoolean(cell.isVehicle);
        out.writeBoolean(cell.shrinkHitbox);
        out.writeBoolean(cell.isItem);
        out.writeBoolean(cell.isBurst);
        out.writeBoolean(cell.isBomb);
        out.writeBoolean(cell.isShooter);
        out.writeBoolean(cell.isDebris);
        out.writeBoolean(cell.isHitFlash);
        out.writeInt(cell.type);
        out.writeInt(cell.sprite.getWidth());
        out.writeInt(cell.sprite.getHeight());
      }
    }
  }

  /**
   * Serialises the GameMidlet counters, this screen's counters and then the three pools into one
   * byte array. When GameMidlet.running is false a new record is added, otherwise record 1 is
   * overwritten; the flag is then set, so later saves overwrite. Any exception ends the save
   * without a report.
   */
  public final void saveGame(boolean newOne) 
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore("C", true);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(GameMidlet.lives);     //残機カウント
      out.writeInt(GameMidlet.stage);     //ステージカウント
      out.writeInt(GameMidlet.score);     //得点
        out.writeInt(playerDirection);
        out.writeInt(playerStep);
        out.writeInt(playerStepY);
        out.writeInt(idleCounter);
        out.writeInt(spawnTimer);
        out.writeInt(timeLeft);
        out.writeInt(timeDecrement);
        out.writeInt(moveEnergy);
        out.writeInt(deathPhase);
        out.writeInt(bulletType);
        out.writeInt(shotsLeft);
        out.writeInt(maxShots);
        out.writeInt(rightSpawnTimer);
        out.writeInt(leftSpawnTimer);
        out.writeInt(rightSpawnInterval);
        out.writeInt(leftSpawnInterval);
        out.writeInt(frameTick);
      saveUnits(blocks, out);
      saveUnits(effects, out);
      saveUnits(units, out);
      if( !GameMidlet.running )
        store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
      else
        store.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
      GameMidlet.running = true;
      store.closeRecordStore();
    }
    catch (Exception e)
    {
        return ;
    }
    finally
    {
      if(store != null) try{store.closeRecordStore();}catch(Exception e){}
    }
  }
  
  /**
   * Lays out columns of stacked blocks 25 px apart, starting at x = 10 and continuing while x is
   * below screenWidth - 14. At width 176 that gives seven columns, at 10 to 160. Each column gets
   * GameMidlet.adjustForStage(row) plus 0 or 1 blocks, all with the same random life.
   */
  private void buildBlocks()
  {
    int x = 10;
    // y lifts the stacks above floorY by half the ground image's height plus 4, so foregroundImage
    // must be loaded before this runs.
    int y = this.foregroundImage.getHeight() / 2 + 4;
    // The loop finds where 135 - (row + 1) * 14 - row stops being positive: row 8 gives 1 and row
    // 9 gives -14, so it stops at 9 and the decrement leaves 8.
    int row = 0;
    while( (135 - (row + 1) * 14 - row) > 0) row++;
    row--;    //1列分だけ小さくする。
    while( x < this.screenWidth - 14 ) 
    {
      int count = GameMidlet.adjustForStage(row) + this.nextRandom(2);
      // The block life is 1 to 4. The same value seeds health (which shrinks) and startHealth
      // (which is kept for scoring).
      int life = this.nextRandom(4) + 1;
      for( int i = 0; i < count; i++ ) 
      {
        GameObject cell = acquireUnit(blocks);
        blockCount++;
        cell.isBlock    = true;
        cell.health      = life; 
        cell.startHealth    = life;
        // The top block of a column (i == count - 1) gets sprite code life * 10 + 1, and the ones
        // below get life * 10 + 2 or + 3 at random. Example: life 3 gives 31 on top and 32 or 33
        // below.
        if( i == count - 1 )
        {
          cell.type      = GameMidlet.blockSprite((life * 10) + 1);
        }
        else
        {
          cell.type      = GameMidlet.blockSprite((life * 10) + this.nextRandom(2) + 2);
        }
        Image bmp = GameMidlet.spriteSheet.getImage(cell.type);
        cell.sprite = new Sprite(bmp, bmp.getWidth(), bmp.getHeight());
        // Block i sits 10 px above block i - 1, at floorY - 10 * i - y.
        cell.setPosition(x, this.floorY - i * 10 - y);
        cell.live = true;
        this.blockLayer.append(cell.sprite);
        cell.sprite.setVisible(true);
      }
      x += 25;
    }
  }

  /**
   * Grants one shot per point of live block life plus GameMidlet.pointsPerHit(), so 1-damage shots
   * can clear every block with the extra to spare. Example: total life 40 and pointsPerHit()
   * returning 5 give 45 shots. It must run after buildBlocks, since it sums the blocks' life.
   */
  private void resetShotCount() 
  {
    this.shotsLeft = 0;
    int i, len;

    for( i = 0, len = this.blocks.length; i < len; i++ ) 
    {
      if( this.blocks[i].isBlock && this.blocks[i].live )
        this.shotsLeft += this.blocks[i].health;
    }
    this.shotsLeft += GameMidlet.pointsPerHit();
    this.bulletType = 1;
  }

  /**
   * Picks one of three background and ground pairs, changing every three stages and wrapping:
   * stages 0-2 use 0, 3-5 use 1, 6-8 use 2, and stage 9 uses 0 again. The old images are dropped
   * and a collection requested first, so the old pair can be freed before the new one loads.
   */
  private void loadBackground()
  {
    int index = GameMidlet.stage;
    index = index / 3;    //ステージが3までは0、6までは1、
    index = index % 3;    //背景切替数でループする
    if (this.backgroundIndex != index)
    {
      this.backgroundImage = null;
      this.foregroundImage = null;
      System.gc();
      this.backgroundImage = GameMidlet.loadImage("/b" + index + ".png");
      this.foregroundImage = GameMidlet.loadImage("/f" + index + ".png");
      this.backgroundIndex = index;
    }
  }

  /**
   * Resets the pools and layers and builds a level: the player in units[0], the two spawners in
   * units[1] and units[2], then the blocks and the shot count. loadBackground must come first
   * because buildBlocks and the left spawner both read the height of foregroundImage.
   */
  private void startLevel() 
  {    
    blockLayer = new LayerManager();
    effectLayer = new LayerManager();
    unitLayer = new LayerManager();
    clearUnits(blocks);
    clearUnits(effects);
    clearUnits(units);
    blockCount = 0;
    effectCount = 0;
    unitCount = 0;
    hudDirty = true;
    needsFullRepaint = true;
    loadBackground();
    // maxShots and moveEnergy start at their level defaults; bulletType is reset later, by
    // resetShotCount.
    maxShots = 3;
    moveEnergy = 3000;
    
    player = units[0];		
    player.shrinkHitbox = true;
    player.type = 18;
    Image bmp = GameMidlet.spriteSheet.getImage(player.type);
    // The player sheet holds two frames side by side, one for each playerDirection, and setFrame
    // below chooses between them.
    player.sprite = new Sprite(bmp, bmp.getWidth()/2, bmp.getHeight());
    player.setPosition(10, 50);   //開始時の座標
    player.live = true;
    unitLayer.append(player.sprite);
    player.sprite.setVisible(true);
    playerDirection = 0;
    deathPhase = 0;
    player.setFrame(playerDirection);
    playerStep = 2;          //左右移動幅
    playerStepY = 4;          //落下幅
    buildBlocks();
  
    resetShotCount();
    rightSpawner = units[1];
    rightSpawner.isPlane = true;
    rightSpawner.type = 1;
    bmp = GameMidlet.spriteSheet.getImage(rightSpawner.type);
    rightSpawner.sprite = new Sprite(bmp, bmp.getWidth(), bmp.getHeight());
    // Starts half its width off the left edge; updateSpawners moves it only once rightSpawnTimer
    // has run out.
    rightSpawner.setPosition(0 - rightSpawner.sprite.getWidth() / 2, 25);
    rightSpawner.direction = 0;
    rightSpawner.setFrame(0);
    rightSpawner.speed = 4;
    rightSpawner.live = true;
    unitLayer.append(rightSpawner.sprite);
    rightSpawner.sprite.setVisible(true);
    // Timers draw 0 to 14999 and intervals 0 to 4999. At 45 per frame a timer of 15000 lasts about
    // 333 frames, about 17 s at 50 ms per frame.
    rightSpawnTimer = nextRandom(15000);
    rightSpawnInterval = nextRandom(5000);
    
    leftSpawner = units[2];
    leftSpawner.isVehicle = true;
    leftSpawner.type = 17;
    bmp = GameMidlet.spriteSheet.getImage(leftSpawner.type);
    leftSpawner.sprite = new Sprite(bmp, bmp.getWidth(), bmp.getHeight());
    // offset puts the left spawner half the ground height plus half its own height above floorY;
    // updateSpawners uses the same rest position.
    int offset = foregroundImage.getHeight() / 2 + leftSpawner.sprite.getHeight() / 2;
    // Starts one full width past the right edge and waits there for leftSpawnTimer.
    leftSpawner.setPosition(screenWidth + leftSpawner.sprite.getWidth(), floorY - offset);
    leftSpawner.direction = 1;
    leftSpawner.setFrame(0);
    leftSpawner.live = true;
    unitLayer.append(leftSpawner.sprite);
    leftSpawner.sprite.setVisible(true);
    leftSpawnTimer = nextRandom(15000);
    leftSpawnInterval = nextRandom(5000);
    // timeLeft starts at the stage's limit; paint scales the time gauge by the same limit.
    timeLeft = GameMidlet.timeLimit();
    timeDecrement = 45;
    System.gc();
    Thread.yield();
    
  }

  /**
   * Marks every slot dead and drops its sprite, so acquireUnit can give out each slot again; null
   * slots, as left by release, are skipped.
   */
  private static void clearUnits(GameObject[] units) 
  {
    int i, len;
    for( i = 0, len = units.length; i < len; i++ )
    {
      if( units[i] != null )
      {
        units[i].reset();
        units[i].live = false;
        units[i].sprite = null;
      }
    }
  }

  /**
   * Returns the first slot that is both dead and without a sprite, after reset(), or null if there
   * is none. A dead slot that still has a sprite is not returned here: the spawn methods reuse
   * those by searching for their role flag first, so a slot keeps its role until the next
   * clearUnits.
   */
  private static GameObject acquireUnit(GameObject[] units) 
  {
    for( int i = 0, len = units.length; i < len; i++ ) 
    {
      if (units[i].live == false && units[i].sprite == null) 
      {
        units[i].reset();
        return units[i];
      }
    }
    return null;
  }  

  /**
   * One frame of the game loop, run on the event thread through callSerially. It takes one of
   * three paths: open the in-game menu, play one frame when no message or pause is up, or handle a
   * key that dismisses a message; then it repaints and queues the next frame. gameMode 1 or 2
   * makes it return at once without queueing, which ends the loop.
   */
  public final void run() 
  {
    long startTime = System.currentTimeMillis();
    if( gameMode == 1 || gameMode == 2 )
    {
      System.gc();
      return;
    }
    try 
    {
      if( Math.abs(this.lastKey) == 21
      || Math.abs(this.lastKey) == 22 )
      {
        // gameMode 1 stops the frames that follow, and the menu canvas is shown and started in
        // their place.
        gameMode = 1;
        this.keyHeld = false;
        this.lastKey = 0;
        MainMenu.menuIndex = 0; //0は中断メニュー　1はゲーム終了メニュー
        GameMidlet.counter = 0;    //ステートが変わったので初期化
        MainMenu.state = 4;
        Display.getDisplay(this.midlet).setCurrent(GameMidlet.canvas);
        Display.getDisplay(this.midlet).callSerially(GameMidlet.canvas);
      }
      else if (messageVisible == false && paused == false) 
      {
        // 現在のステートに応じたロジックを実行する
        // 飛んでいる弾をスキャン
        int activeShots = 0;
        // Counts what can still hit a block: player shots, plus shooters moving with direction 3;
        // resolveBlockHits tests the same set.
        for( int i = 0, len = units.length; i < len; i++ ) 
        {
          if (units[i].live == true) 
          {
            if (units[i].isBomb || units[i].isShooter && units[i].direction == 3 ) 
            {
              activeShots++;
            }
          }
        }
        // The level is lost for lack of shots only once nothing is in flight, blocks remain and no
        // shots are left, so a last shot can still clear the field.
        if (activeShots == 0 && this.countActiveBlocks() > 0 && this.shotsLeft == 0) 
        {
          this.loseLife(true);
        }
        // Checked again because loseLife above may have just shown a message.
        if( messageVisible == false )
        {
          int i, k;
          GameObject cell;
          for( i = 0, k = units.length; i < k; i++ )
          {
            if( units[i].live == true )
            {
              //落下処理
              if( units[i].isBomb ) 
              {
                // A shot is removed once a block hit has used up its health or once it is more
                // than 13 px below floorY; both cases mark the HUD so the shot pips are redrawn.
                cell = units[i];
                cell.move();
                if( cell.health <= 0 ) 
                {
                  cell.live = false;
                  cell.sprite.setVisible(false);
                  hudDirty = true;
                  continue;
                }
                if( cell.y > floorY + 13 ) 
                {
                  cell.live = false;
                  cell.sprite.setVisible(false);
                  hudDirty = true;
                  continue;
                }
              }
              if( units[i].isShooter ) 
              {
                cell = units[i];
                cell.move();
                if( cell.health <= 0 ) 
                {
                  cell.live = false;
                  cell.sprite.setVisible(false);
                } else {
                  // A shooter is removed only past the edge it moves toward: direction 3 ones more
                  // than 13 px below floorY, direction 2 ones above y 0.
                  if( cell.y > floorY + 13 ) 
                  {
                    if( cell.direction == 3 ) 
                    {
                      cell.live = false;
                      cell.sprite.setVisible(false);
                    }
                  }
                  else {
                    if( cell.y < 0 ) 
                    {
                      if( cell.direction == 2 ) 
                      {
                        cell.live = false;
                        cell.sprite.setVisible(false);
                      }
                    }
                  }
                }
              }
            }
          }
        }
        if( messageVisible == false )
        {
          int i, j, k, len;
          for( i = 0, j = effects.length; i < j; i++ )
          {
            if (effects[i].live == true)
            {
              if( effects[i].isDebris == true)
              {
                GameObject cell = effects[i];
                // frameTick toggles on each live debris visited, so with one debris live it
                // advances every other frame; continue also skips the other role checks for that
                // object.
                if( frameTick < 1 )
                {
                  frameTick++;
                  continue;
                }
                frameTick = 0;
                cell.sprite.nextFrame();
              }
              if (effects[i].isBurst == true )
              {
                GameObject cell = effects[i];
                boolean flag = true;
                // Sprite.nextFrame wraps after the last frame, so coming back to frame 0 means the
                // six-frame burst has played once.
                cell.sprite.nextFrame();
                if( cell.sprite.getFrame() == 0 ) 
                {
                  cell.live      = false;
                  cell.sprite.setVisible(false);
                  flag = false;
                }
                // In death phase 4 the first burst to finish ends the death sequence and costs a
                // life.
                if( deathPhase == 4 ) 
                {
                  if( flag == false ) 
                  {
                    deathPhase = 0;
                    this.loseLife(false);
                  }
                }
              }
              if (effects[i].isHitFlash && effects[i].sprite!=null )
              {
                 effects[i].sprite.nextFrame();
              }
              if (effects[i].isExplosion == true )
              {
                GameObject cell = effects[i];
                if( cell.sprite.getFrame() < 3 ) 
                {
                  cell.sprite.nextFrame();
                }
                else 
                {
                  // The four explosion frames play twice. explosionRepeats is reset when an
                  // explosion starts.
                  if( explosionRepeats < 1 ) 
                  {
                    explosionRepeats++;
                    cell.setFrame(0);
                  }
                  else 
                  {
                    cell.live      = false;
                    cell.sprite.setVisible(false);
                  }
                }
              }
              if (effects[i].isItem == true )
              {
                GameObject cell = effects[i];
                cell.move();
                // Items move with direction 2 and are removed once they have risen fully above the
                // HUD strip, past 13 - height - 4.
                if( cell.y < 13 - cell.sprite.getHeight() - 4 ) 
                {
                  cell.live      = false;
                  cell.sprite.setVisible(false);
                }
                else 
                {
                  if( cell.collidesWith(player) ) 
                  {
                    //爆発アニメのためオブジェクト使回し。
                    GameObject explosion = null;
                    // A dead explosion object is reused before a new slot is taken from the pool.
                    for( k = 0, len = effects.length; k < len && explosion == null; k++ ) 
                    {
                      if( effects[k].isExplosion && effects[k].live == false )
                        explosion = effects[k];
                    }
                    if( explosion == null ) 
                    {
                      explosion = acquireUnit(effects);
                      effectCount++;
                      explosion.isExplosion          = true;     //爆発中として
                      explosion.type            = 30;
                      Image bmp = GameMidlet.spriteSheet.getImage(explosion.type);
                      explosion.sprite = new Sprite(bmp, bmp.getWidth()/5, bmp.getHeight());
                      effectLayer.append(explosion.sprite);
                    }
                    explosion.sprite.setFrame(0);
                    explosion.setPosition(cell.x, cell.y);
                    explosion.live      = true;
                    explosion.sprite.setVisible(true);
                    explosionRepeats = 0;
                  
                    GameMidlet.loader.onItemCollected();
                    // The item's health holds the frame rolled in spawnDrop (0 to 4) and picks the
                    // reward; every reward adds 50 points.
                    switch(cell.health)
                    {
                      case 0:   //同時弾数UP
                        GameMidlet.score += 50;
                        if(maxShots < 5)
                          maxShots++;
                        shotsLeft += 10;
                      break;
                      case 1:   //残機UP
                        GameMidlet.score += 50;
                        if(GameMidlet.lives < 5)
                          GameMidlet.lives++;
                      break;
                      case 2:   //弾の種類UP
                        GameMidlet.score += 50;
                        bulletType++;
                        shotsLeft += 10;
                      break;
                      case 3:   //時間Up
                        GameMidlet.score += 50;
                        // Time is added only while the result stays below the stage limit, so this
                        // bonus never takes timeLeft over it.
                        if( timeLeft + 15000 < GameMidlet.timeLimit() )
                          timeLeft += 15000;
                      break;
                      case 4:   //得点UP
                        GameMidlet.score += 50;
                      break;
                      default:
                        break;
                    }
                    this.hudDirty = true;
                    cell.live      = false;
                    cell.sprite.setVisible(false);
                  }
                }
              }        
            }
          }
        }
        // Order within a frame: player movement and firing, then block hits, then the spawners; a
        // success message set by resolveBlockHits stops play from the next frame.
        updatePlayer();
        resolveBlockHits();
        updateSpawners();
        
        if (lastTickTime <= 0L) 
        {
          lastTickTime = System.currentTimeMillis();
        }
        // Each game frame costs 40 of timeLeft. Running out sets lives to 0, so the key that
        // dismisses the message leads to game over.
        if( this.timeLeft > 0 ) this.timeLeft -= 40;
        else 
        {
          GameMidlet.lives = 0;
          this.showMessage("time out!", false);
        }
        
        lastTickTime = System.currentTimeMillis();
      }
      else if (messageVisible == true && keyMask != 0) 
      {
        // The key is used up here: a paused message resumes play; otherwise zero lives end the
        // game and any other message starts the next level or restarts the same one.
        keyMask = 0;
        if (paused == true) 
        {
          paused = false;
          messageVisible = false;
          requestRedraw();
        }
        else 
        {
          // Zero lives lead to the high-score check and leave this screen with gameMode 2, which
          // stops the loop.
          if (GameMidlet.lives == 0 )
          {
            gameMode = 2;
            GameMidlet.paused  = false;
            MainMenu.menuIndex = 1;
            GameMidlet.counter = 0;
            MainMenu.state = 11;
            //最終的なスコアデータを比較し、Ranklistを呼び出すかの判断を行う
            if (GameMidlet.canvas.isTopScore(GameMidlet.score))
            {
                NameEntryForm form = new NameEntryForm(GameMidlet.score);
                Display.getDisplay(this.midlet).setCurrent(form);
            }
            else
              Display.getDisplay(this.midlet).setCurrent(GameMidlet.canvas);
            GameMidlet.paused = false;  //ポーズをキャンセルする
          }
          else 
          {
            // After a win the stage counter advances before startLevel; after a lost life the same
            // stage restarts and score and lives are kept.
            if (levelWon == true) 
            {
              levelWon = false;
              GameMidlet.nextStage();
            }
            startLevel();
            messageVisible = false;
            requestRedraw();
          }
        }
      }
      requestRedraw();
      // Runs on every path, including the menu and game-over ones; the frame it queues then
      // returns at the top because of gameMode.
      limitFrameRate(startTime, System.currentTimeMillis());
    }
    catch (Exception e) 
    {
      // An exception is printed and no next frame is queued.
      System.err.println("exception: GameScreen.run()");
    }
  }

  /**
   * Maps number keys and game actions to keyMask bits: down 0x40, up 0x2, left 0x4, right 0x20,
   * fire 0x100. Only the first matching branch applies, so a key that matches two actions sets one
   * bit. A bit stays set until its key is released.
   */
  protected final void keyPressed(int keyCode) 
  {
    this.lastKey = keyCode;
    int action = this.getGameAction(keyCode);
    if( keyCode == KEY_NUM8 || action == DOWN ) 
    {
      this.keyMask |= 0x40;
      this.keyHeld = true;
    }
    else
      if( (keyCode == KEY_NUM2) || (action == UP) ) 
      {
        this.keyMask |= 0x2;
        this.keyHeld = true;
      }
      else
        if( (keyCode == KEY_NUM4) || (action == LEFT) ) 
        {
          this.keyMask |= 0x4;
          this.keyHeld = true;
        } else if ((keyCode == KEY_NUM6) || (action == RIGHT))
          {
            this.keyMask |= 0x20;
            this.keyHeld = true;
          }
          else
            if( (keyCode == KEY_NUM5) || (action == FIRE) ) 
            {
              this.keyMask |= 0x100;
              this.keyHeld = true;
            }
            else
            {
              if( keyCode != KEY_NUM9 )
                this.keyHeld = true;
            }
    // Any press that sets keyHeld lifts the pause; a press of KEY_NUM9 does not set it.
    if (this.keyHeld == true) paused = false;
  }
  
  /**
   * Clears the released key's bit, checking keys in the same order as keyPressed. XOR with 0xFFFF
   * gives a mask with just that bit clear in the low 16 bits, which hold every bit in use. keyHeld
   * drops on any release, even while another key is still down.
   */
  protected final void keyReleased(int keyCode) 
  {
    int action = this.getGameAction(keyCode);
    if( keyCode == KEY_NUM8 || action == DOWN ) 
    {
      keyMask &= (0xFFFF ^ 0x40); // 0xFFBF
    }
    else
      if( (keyCode == KEY_NUM2) || (action == UP) ) 
      {
        keyMask &= (0xFFFF ^ 0x2); // 0xFFFD
      }
      else 
      {
        if ((keyCode == KEY_NUM4) || (action == LEFT)) 
        {
          keyMask &= (0xFFFF ^ 0x4); // 0xFFFB
        } 
        else 
        {
          if( (keyCode == KEY_NUM6) || (action == RIGHT) ) 
          {
            keyMask &= (0xFFFF ^ 0x20); // 0xFFDF
          }
          else 
          {
            if( (keyCode == KEY_NUM5) || (action == FIRE) ) 
            {
              keyMask &= (0xFFFF ^ 0x100); // 0xFEFF
            }
          }
        }
      }
    keyHeld = false;
  }

  /**
   * Takes a life and shows the matching message; run() acts on the next key. byTimeout is true
   * only from the out-of-shots check in run(), which gives the out-of-ammo text; at zero lives the
   * game-over text is shown instead.
   */
  private void loseLife(boolean byTimeout) 
  {
      GameMidlet.loader.onLifeLost();
      GameMidlet.lives--;
      hudDirty = true;
      if( GameMidlet.lives > 0 ) 
      {
        if( byTimeout )
          showMessage("out of ammo!", false);
        else
          showMessage("life lost!", false);
      }
      else 
      {
        GameMidlet.loader.onGameOver();
        showMessage( "game over!", false );
      }
  }

  /**
   * Counts player shots in flight. It is compared with maxShots to limit simultaneous shots and
   * to size the HUD pips.
   */
  private int countActiveShots() 
  {
    int count = 0;
    for( int i = 0, j = units.length; i < j; i++ ) 
    {
      if( units[i].isBomb && units[i].live )
        count++;
    }
    return count;
  }
  
  /**
   * Shows the six-frame burst at (x, y), reusing a dead burst object before taking a fresh slot;
   * run() hides it when its frames wrap back to 0.
   */
  private GameObject spawnBurst(int x, int y, boolean arg4)
  {
    GameObject obj = null;
    for (int i = 0, len = effects.length; i < len && obj == null; i++)
    {
      if (effects[i].isBurst && effects[i].live == false)
      {
        obj = effects[i];
      }
    }

    if (obj == null)
    {
      obj = acquireUnit(effects);
      effectCount++;
      obj.isBurst      = true;
      obj.type            = 2;

      Image bmp = GameMidlet.spriteSheet.getImage(obj.type);
      obj.sprite = new Sprite(bmp, bmp.getWidth()/6, bmp.getHeight());
      effectLayer.append(obj.sprite);
    }
    obj.sprite.setFrame(0);
    obj.setPosition(x, y);
    obj.live      = true;
    obj.sprite.setVisible(true);
    return null;
  }

  /**
   * Makes a reward item at (x, y) one time in ten: only when nextRandom(10) returns 0. The item's
   * frame and health get the same roll of 0 to 4, and run() reads that roll as the reward when the
   * player touches the item.
   */
  private GameObject spawnDrop(int x, int y) 
  {
    spawnTimer = nextRandom(10);
    if( spawnTimer > 0 ) 
    {
      spawnTimer--;
      return null;
    }
    GameObject obj = null;
    for( int i = 0, j = effects.length; i < j && obj == null; i++ )
    {
      if (effects[i].isItem && !effects[i].live)
      {
        obj = effects[i];
      }
    }
    if( obj == null ) 
    {
      obj = acquireUnit(effects);
      effectCount++;
      obj.type = 33;
      Image bmp = GameMidlet.spriteSheet.getImage(obj.type);
      obj.sprite = new Sprite(bmp, bmp.getWidth()/5, bmp.getHeight());
      obj.direction = 2;
      obj.isItem = true;
      obj.moveDelay = 1;
      effectLayer.append(obj.sprite);
    }
    int roll = nextRandom(5);
    obj.health = roll;
    obj.sprite.setFrame(roll);
    obj.setPosition(x, y);
    obj.live = true;
    obj.sprite.setVisible(true);
    spawnTimer = nextRandom(10);
    return obj;
  }

  private GameObject spawnSideShooter(int arg)
  {
    GameObject cell = null;
    // The search starts at index 2, so the player and the right spawner in units[0] and units[1]
    // are never picked.
    for( int i = 2, j = units.length; i < j && cell == null; i++ ) 
    {
      if (units[i].isShooter && !units[i].live) 
      {
        cell = units[i];
      }
    }

    if( cell == null )
    {
      cell = acquireUnit(units);
      unitCount++;
      cell.type            = 22;

      Image bmp = GameMidlet.spriteSheet.getImage(cell.type);
      cell.sprite = new Sprite(bmp, bmp.getWidth(), bmp.getHeight());
      cell.isShooter      = true;
      unitLayer.append(cell.sprite);
    }
    cell.health        = 1;
    cell.speed           = 2;
    // arg 1 launches from the right spawner with direction 3, the same direction as player shots;
    // any other value launches from the left spawner with direction 2. health 1 means one point of
    // block damage.
    if( arg == 1 ) 
    {
      cell.direction = 3;
      cell.setPosition(rightSpawner.x, rightSpawner.y);
      cell.live = true;
    }
    else 
    {
      cell.direction = 2;
      cell.setPosition(leftSpawner.x, leftSpawner.y);
      cell.live = true;
    }
    cell.sprite.setVisible(true);
    return cell;
  }

  /**
   * Places one frame of a three-frame overlay at (x, y), reusing a dead debris object first;
   * resolveBlockHits uses it to mark a damaged block and hides it on the next hit at that spot.
   */
  private GameObject spawnDebris(int x, int y, int frame, boolean arg)
  {
    GameObject obj = null;
    for (int i = 0, len = effects.length; i < len && obj == null; i++) 
    {
      if (effects[i].isDebris && !effects[i].live) 
      {
        obj = effects[i];
      }
    }
    if( obj == null )
    {
      obj = acquireUnit(effects);
      effectCount++;
      obj.type            = 0;
      Image bmp = GameMidlet.spriteSheet.getImage(obj.type);
      obj.sprite = new Sprite(bmp, bmp.getWidth()/3, bmp.getHeight());
      obj.isDebris = true;
      effectLayer.append(obj.sprite);
    }
    obj.setPosition(x, y);
    obj.live = true;
    obj.sprite.setVisible(true);
    obj.sprite.setFrame(frame);
    return obj;
  }

  /**
   * Works like spawnDebris but pools by type, so flash sheets 3 and 4 each reuse only their own
   * objects; without the type check a reused object would keep the other sheet's sprite.
   */
  private GameObject spawnFlash(int x, int y, int frame, int type, boolean arg) 
  {
    GameObject obj = null;
    for( int i = 0, len = effects.length; i < len && obj == null; i++ ) 
    {
      if( effects[i].isHitFlash && effects[i].type == type
      && effects[i].live == false ) 
      {
        obj = effects[i];
      }
    }
    if( obj == null ) 
    {
      obj = acquireUnit(effects);
      obj.isHitFlash = true;
      obj.type            = type;
      Image bmp = GameMidlet.spriteSheet.getImage(obj.type);
      obj.sprite = new Sprite(bmp, bmp.getWidth()/3, bmp.getHeight());
      effectLayer.append(obj.sprite);
    }
    obj.setPosition(x, y);
    obj.live = true;
    obj.sprite.setVisible(true);
    obj.setFrame(frame);
    return obj;
  }

  /**
   * Counts live blocks; zero means the level is won.
   */
  private int countActiveBlocks()
  {
    int count = 0;
    for( int i = 0, len = blocks.length; i < len; i++ ) 
    {
      if (blocks[i].isBlock == true && blocks[i].live) 
      {
        count++;
      }
    }

    return count;
  }

  /**
   * Checks for a win first, then tests each live block against every live projectile that can hit
   * it, applying at most one hit per block per frame. A hit trades health between block and
   * projectile, refreshes the damage overlay, and on destruction scores the block and spawns a
   * burst and maybe an item.
   */
  private void resolveBlockHits()
  {
    if (this.countActiveBlocks() == 0) 
    {
      this.showMessage("success!", true);
      this.levelWon = true;
      return;
    }
    for( int i = 0, len = blocks.length; i < len; i++ ) 
    {
      if( blocks[i].isBlock == true && blocks[i].live ) 
      {
        GameObject block = blocks[i];
        hitLoop:
        for( int u = 0; u < units.length; u++ ) 
        {
          // Player shots and shooters moving with direction 3 can damage blocks.
          if( units[u].live
           && (units[u].isBomb || units[u].isShooter && units[u].direction == 3) ) 
          {
            GameObject projectile = units[u];
            if( block.collidesWith(projectile) ) 
            {
              //真上に別のブロックが残っていれば当たり判定しない
              boolean covered = false;
              // A block is shielded when another live block is higher (smaller top) and its left
              // edge is within 5 px, so in effect only the top block of a stack takes hits.
              for( int k = 0, n = blocks.length; k < n && !covered; k++ ) 
              {
                if( blocks[k].live && blocks[k].isBlock ) 
                {
                  GameObject other = blocks[k];
                  if( other != block
                   && other.top < block.top
                   && Math.abs( other.left - block.left ) <= 5 ) 
                  {
                    covered = true;
                  }
                }
              }
              if (covered == false) 
              {
                // Block and projectile trade health. Example: a block with 3 life hit by a
                // 1-damage shot drops to 2 and the shot to -2, so run() removes the shot next
                // frame; a 4-damage shot on a 2-life block keeps 2 and goes on.
                int oldHealth = block.health;
                block.health -= projectile.health;
                projectile.health -= oldHealth;
                int hitX = block.x;
                int hitY = block.y - block.sprite.getHeight() + 6;
                
                // Overlays from earlier hits at this spot are hidden first, so only the current
                // damage level shows.
                for (int k = 0, n = effects.length; k < n; k++) 
                {
                  GameObject effect;
                  if( effects[k].isDebris && effects[k].live == true ) 
                  {
                    effect = effects[k];
                    // Three-frame overlays sit at hitX - 3, hitX + 3 and hitX, which is why these
                    // three offsets are matched.
                    if( effect.y == hitY
                     && (effect.x == hitX || effect.x + 3 == hitX || effect.x - 3 == hitX) ) 
                    {
                      effect.live = false;
                      effect.sprite.setVisible(false);
                    }
                  }
                  if( effects[k].isHitFlash && effects[k].live == true ) 
                  {
                    effect = effects[k];
                    // The extra +1 offset matches the single flash drawn at hitX - 1 when
                    // startHealth is 3.
                    if( effect.y == hitY
                     && (effect.x == hitX || effect.x + 1 == hitX
                      || effect.x + 3 == hitX || effect.x - 3 == hitX) ) 
                    {
                      effect.live = false;
                      effect.sprite.setVisible(false);
                    }
                  }
                }
                if( block.health <= 0 ) 
                {    //0消滅
                  // startHealth keeps the block's starting life, so a block always scores its
                  // original life no matter how the hits were split.
                  GameMidlet.score += block.startHealth;
                  spawnBurst(block.x, block.y, false);
                  spawnDrop(block.x, block.y);
                  block.live = false;
                  block.sprite.setVisible(false);
                  hudDirty = true;
                  GameMidlet.loader.onBlockDestroyed();
                  break hitLoop;
                }
                // The remaining life picks the overlay: 1 uses flash sheet 3, 2 uses flash sheet
                // 4, 3 uses debris. A block that started at 3 gets one overlay; any other gets
                // three frames, at hitX - 3, hitX + 3 and hitX.
                switch(block.health) 
                {
                  case 1:
                    if( block.startHealth == 3 )
                      spawnFlash(hitX - 1, hitY, 0, 3, false);
                    else 
                    {
                      hitX -= 3;
                      spawnFlash(hitX, hitY, 0, 3, false);
                      hitX += 6;
                      spawnFlash(hitX, hitY, 1, 3, false);
                      hitX -= 3;
                      spawnFlash(hitX, hitY, 2, 3, false);
                    }
                  break;
                  case 2:
                    if( block.startHealth == 3 )
                      spawnFlash(hitX - 1, hitY, 0, 4, false);
                    else 
                    {
                      hitX -= 3;
                      spawnFlash(hitX, hitY, 0, 4, false);
                      hitX += 6;
                      spawnFlash(hitX, hitY, 1, 4, false);
                      hitX -= 3;
                      spawnFlash(hitX, hitY, 2, 4, false);
                    }
                  break;
                  case 3:
                    if (block.startHealth == 3 ) 
                    {
                      spawnDebris(hitX, hitY, 0, false);
                    }
                    else 
                    {
                      hitX -= 3;
                      spawnDebris(hitX, hitY, 0, false);
                      hitX += 6;
                      spawnDebris(hitX, hitY, 1, false);
                      hitX -= 3;
                      spawnDebris(hitX, hitY, 2, false);
                    }
                  break;
                  default:
                    break;
                }
                // One hit per block per frame: other projectiles touching this block are tested
                // again on the next frame.
                break hitLoop;
              }
            }
          }
        }
      }
    }
  }

  /**
   * deathPhase 1 to 3 plays the death sequence over three frames, with one burst per frame. Phase
   * 4 waits in run() for the last burst to end.
   */
  private void updatePlayer()
  {
    // Returns during a message and during death phases 1 to 4, so input and automatic movement
    // stop while the player dies.
    if( messageVisible ) return;
    if( deathPhase == 1 ) 
    {
      int px = 0;
      int py = 0;
      // The first burst goes playerStep to one side of the player by direction and the third goes
      // playerStep to the other side.
      if( player.direction == 1 ) 
      {
        px = player.x - this.playerStep;
        py = player.y;
      }
      else 
      {
        px = player.x + this.playerStep;
        py = player.y;
      }
      spawnBurst(px, py, false);
      deathPhase++;
      return;
    }
    else if (deathPhase == 2) 
    {
      spawnBurst(player.x, player.y, false);
      deathPhase++;
      return;
    }
    else if (deathPhase == 3) 
    {
      int px = 0;
      int py = 0;
      if (player.direction == 1) 
      {
        px = player.x + this.playerStep;
        py = player.y;
      }
      else 
      {
        px = player.x - this.playerStep;
        py = player.y;
      }
      spawnBurst(px, py, false);
      
      // The player is killed and hidden here, so saveUnits skips it; loadGame relies on that to
      // show the crash message again.
      player.live = false;
      player.sprite.setVisible(false);
      deathPhase++;
      return;
    }
    else if (deathPhase == 4) 
    {
      return;
    }
    // startX is taken before steering, so the edge test below uses the position at the start of
    // the frame.
    int startX = player.x;
    
    // Steering works only with exactly one of left or right held, nudging the player by playerStep
    // - 1 on top of the automatic move. Example with playerStep 2 moving right: holding left gives
    // a net 1 px per frame, holding right 3 px.
    if( ((this.keyMask & 0x4) != 0) && ((this.keyMask & 0x20) == 0) ) 
    {
      if (moveEnergy > 0) 
      {
        moveEnergy -= 30;
        player.translate(-this.playerStep + 1, 0);
      }
    }
    else 
    {
      if (( (this.keyMask & 0x20) != 0) && ((this.keyMask & 0x4) == 0) ) 
      {
        if (moveEnergy > 0) 
        {
          moveEnergy -= 30;
          player.translate(this.playerStep - 1, 0);
        }
      }
      else 
      {
        // With neither or both keys held, energy refills by 30 up to 3000.
        if (moveEnergy < 3000) 
        {
          moveEnergy += 30;
        }
      }
    }
    
    if ((keyMask & 0x100) != 0)
    {
      if (fireLatched != true)
      {
        fireLatched = true;
        // A shot needs both a shot left and fewer than maxShots shots in flight.
        int active = countActiveShots();
        if( shotsLeft > 0 && active < maxShots ) 
        {
          GameObject shot = null;
          int shotType = GameMidlet.bombSprite(bulletType);
          // Reuses a dead shot of the same sprite type, searching from index 3, past the player
          // and spawners, before taking a fresh slot.
          for( int j = 3, j2 = units.length; j < j2 && shot == null; j++) 
          {
            if( units[j].isBomb
             && units[j].type == shotType
             && units[j].live == false ) 
            {
              shot = units[j];
            }
          }

          if( shot == null ) 
          {
            shot = acquireUnit(units);
            shot.type = shotType;
            Image bmp = GameMidlet.spriteSheet.getImage(shot.type);
            shot.sprite = new Sprite(bmp, bmp.getWidth(), bmp.getHeight());
            shot.isBomb = true;
            shot.direction = 3;
            shot.speed = 2;
            unitLayer.append(shot.sprite);
          }

          // A shot's health is its damage, and it is set from bulletType at every launch because a
          // reused shot would otherwise keep its old value.
          shot.health = bulletType;
          shot.setPosition(player.x, player.y);
          shot.live = true;
          shot.sprite.setVisible(true);
          shotsLeft--;
          hudDirty = true;
        }
      }
    } 
    else 
    {
      fireLatched = false;
    }
    
    // Automatic movement: the player moves playerStep each frame and, past an edge, reverses and
    // falls playerStepY. Example at width 176 and step 2: moving right from startX 174 gives 176 >
    // 175, so it turns and drops 4 px.
    switch( playerDirection ) 
    {
      case 0:
        player.translate(this.playerStep, 0);
        if (( startX + this.playerStep ) > (this.screenWidth - 1)) 
        {
          playerDirection = 1;
          player.translate(0, this.playerStepY);
        }
      
      break;
      case 1:
        player.translate(-this.playerStep, 0);
        if ((startX - this.playerStep) < 0) 
        {
          playerDirection = 0;
          player.translate(0, this.playerStepY);
        }
      break;
    }
   
    player.setFrame(playerDirection);
    // Touching any live block or shooter starts the death sequence; the shooter is removed, the
    // block stays.
    for (int i = 0, len = blocks.length; i < len; i++ ) 
    {
      if( (blocks[i].isBlock == true) && blocks[i].live ) 
      {
        GameObject block = blocks[i];      
        if( player.collidesWith(block) ) 
        {
          deathPhase = 1;
          GameMidlet.loader.onCollision();
        }
      }
    }
    
    for( int i = 0, len = units.length; i < len; i++ )
    {
      if( units[i].isShooter ) 
      {
        if( units[i].live ) 
        {
          GameObject enemy = units[i];
          if( player.collidesWith(enemy) ) 
          {
            this.deathPhase = 1;
            GameMidlet.loader.onCollision();
            enemy.live = false;   
            enemy.sprite.setVisible(false);
          }
        }
      }
    }
  }

  /**
   * Drives both spawners. Each one's timer must fall below zero before it moves; while moving, it
   * releases a shooter each time its interval runs out inside the screen, and a collision sends it
   * back to its start. minInterval keeps shooters at least 3000, 2000 or 1000 apart for stage % 3
   * of 0, 1 or 2.
   */
  private void updateSpawners() 
  {
    int minInterval = 1000 * (3 - GameMidlet.stage % 3);
    this.rightSpawnTimer -= this.timeDecrement;
    if( this.rightSpawnTimer < 0 ) 
    {
      // The right spawner moves only while x is at most screenWidth + half its width and its y +
      // height is at most player.y minus the player's height.
      if((rightSpawner.x <= screenWidth + rightSpawner.sprite.getWidth()/2)
       && (rightSpawner.y + rightSpawner.sprite.getHeight()
        <= player.y - player.sprite.getHeight()))
      {
        // Player shots and shooters with direction 2 hit it; this scores nothing, draws a new
        // timer and moves it to x = screenWidth + half its width, y 25.
        for( int i = 0, len = units.length; i < len; i++ ) 
        {
          if( units[i].live
           && (units[i].isBomb || units[i].isShooter && units[i].direction == 2) ) 
          {
            GameObject target = units[i];
            if( rightSpawner.collidesWith(target) )
            {
              GameMidlet.loader.onCollision();
              spawnBurst(rightSpawner.x, rightSpawner.y, false);
              this.rightSpawnTimer = this.nextRandom(15000);
              rightSpawner.setPosition(this.screenWidth + 
                rightSpawner.sprite.getWidth() / 2, 25);
              target.live = false;
              target.sprite.setVisible(false);   
            }
          }
        }
        rightSpawner.move();
        rightSpawnInterval -= timeDecrement;
        // A shooter is released only while the spawner is more than 5 px inside both edges.
        if( rightSpawnInterval < 0
         && rightSpawner.x > 5 && rightSpawner.x < screenWidth - 5 )
        {
          spawnSideShooter(1);
          rightSpawnInterval = nextRandom(5000);
          if( rightSpawnInterval < minInterval ) rightSpawnInterval = minInterval;     //リミット
        }
      }
      else
      {
        // When the check above fails, it waits at least 5000, about 111 frames at 45 per frame,
        // and goes back to its start half off the left edge.
        rightSpawnTimer = nextRandom(15000);
        if( rightSpawnTimer < 5000 ) rightSpawnTimer = 5000;
        rightSpawner.setPosition(0 - rightSpawner.sprite.getWidth() / 2, 25);
      }
    }
    
    // Same rest position as in startLevel.
    int offset = foregroundImage.getHeight() / 2 + leftSpawner.sprite.getHeight() / 2;
    this.leftSpawnTimer -= this.timeDecrement;
    if( this.leftSpawnTimer < 0 )
    {
      // The left spawner is reset, and the method returns, when it is more than half its width off
      // the left edge or when leftSpawner.y minus its height is less than player.y plus the
      // player's height.
      if((leftSpawner.x < 0 - leftSpawner.sprite.getWidth()/2)
       || (leftSpawner.y - leftSpawner.sprite.getHeight()
        < player.y + player.sprite.getHeight()))
      {
        leftSpawnTimer = nextRandom(15000);
        if( leftSpawnTimer < 5000) 
          leftSpawnTimer = 5000;
        leftSpawner.setPosition(screenWidth + leftSpawner.sprite.getWidth(),
        floorY - offset);
        return;
      }
      for (int i = 0, len = units.length; i < len; i++) 
      {
        if( units[i].live
         && (units[i].isBomb || units[i].isShooter && units[i].direction == 3) ) 
        {
          GameObject target = units[i];
          if( leftSpawner.collidesWith(target) )
          {
            GameMidlet.loader.onCollision();
            spawnBurst(leftSpawner.x, leftSpawner.y, false);
            // Only a player shot scores 5 and may drop an item; a shooter that hits it just resets
            // it.
            if( !target.isShooter ) 
            {
              GameMidlet.score += 5;
              spawnDrop(leftSpawner.x, leftSpawner.y);
            }
            leftSpawnTimer = nextRandom(15000);
            leftSpawner.setPosition(
              screenWidth + leftSpawner.sprite.getWidth(), floorY - offset);
            target.live = false;   
            target.sprite.setVisible(false);
            this.hudDirty = true;   
          }
        }
      }
      leftSpawner.move();
      leftSpawnInterval -= timeDecrement;
      if( leftSpawnInterval < 0
       && leftSpawner.x > 5 && leftSpawner.x < screenWidth - 5 )
      {
        spawnSideShooter(2);
        leftSpawnInterval = nextRandom(5000);
        if( leftSpawnInterval < minInterval ) leftSpawnInterval = minInterval;     //リミット
      }
    }
  }

  protected final void showNotify()
  {
    // Starts the frame loop when the canvas is shown unpaused. After hideNotify, paused is true
    // and run() has kept queueing frames, so no second chain is started here; the flag is then
    // cleared.
    if (paused == false) {
      limitFrameRate(0L, 0L);
    }
    paused = false;
  }

  /**
   * Stops the game logic while another screen is shown; the frame loop itself keeps running.
   */
  protected final void hideNotify() 
  {
    paused = true;
  }

  /**
   * Repaints at once and waits for paint to finish, so the frame is drawn before run() sleeps.
   */
  private void requestRedraw()
  {    
      repaint();
      serviceRepaints();
  }


  public final void paint(Graphics g)
  {
    if (needsFullRepaint == true) 
    {
      g.setColor(0x0);
      g.fillRect(0, 0, 176, 204);
      needsFullRepaint = false;
    }
    // Draw order sets the stacking: background, blocks, effects, ground, then units, so the ground
    // covers blocks and effects but not the player, spawners or shots.
    g.setClip(0, 0, 176, 204);
    // The playfield is drawn 13 px down, under the HUD strip, and the ground is pinned to the
    // bottom at 204.
    g.drawImage(backgroundImage, 0, 13, Graphics.TOP | Graphics.LEFT);
    this.blockLayer.paint(g, 0, 13);
    this.effectLayer.paint(g, 0, 13);
    g.drawImage(this.foregroundImage, 0, 204, Graphics.BOTTOM | Graphics.LEFT);
    this.unitLayer.paint(g, 0, 13);
    
    if (this.hudDirty)
    {
      // ステータス表示を画像に描き直す(このフレームでは画面に転送しない)
      Graphics hud = this.hudImage.getGraphics();
      hud.setColor(0);
      hud.fillRect(0, 0, this.screenWidth, 13);
      // hudBuffer is left empty after each number, so the first append needs no reset.
      this.hudBuffer.append(String.valueOf(GameMidlet.score));   //得点
      GameMidlet.drawDigits(this.hudBuffer.toString(), 1, 4, hud);
      this.hudBuffer.setLength(0);
      this.hudBuffer.append(String.valueOf(GameMidlet.lives));   //残機
      GameMidlet.drawDigits(this.hudBuffer.toString(), 41, 4, hud);
      this.hudBuffer.setLength(0);
      this.hudBuffer.append(String.valueOf(GameMidlet.stage + 1));   //ステージ
      GameMidlet.drawDigits(this.hudBuffer.toString(), 56, 4, hud);
      this.hudBuffer.setLength(0);
      this.hudBuffer.append(String.valueOf(this.shotsLeft));   //残り弾数
      GameMidlet.drawDigits(this.hudBuffer.toString(), this.screenWidth - 15, 4, hud);
      this.hudBuffer.setLength(0);
      hud.setClip(0, 0, this.screenWidth, 13);
      hud.drawImage(GameMidlet.spriteSheet.getImage(27), 33, 4, Graphics.TOP | Graphics.LEFT);
      hud.drawImage(GameMidlet.spriteSheet.getImage(29), 50, 4, Graphics.TOP | Graphics.LEFT);
      // One pip for each shot that can be fired now, maxShots minus shots in flight. Example:
      // maxShots 3 with one shot in flight draws pips at x 70 and 75.
      int remaining = this.maxShots - this.countActiveShots();
      for (int i = 0; i < remaining; i++) 
      {
        hud.drawImage(GameMidlet.spriteSheet.getImage(28), 70 + i * 5, 4,
                      Graphics.TOP | Graphics.LEFT);
      }
      this.hudDirty = false;
    }
    else
    {
      // The cached HUD is copied to the screen and its top 4 rows blanked for the two gauges drawn
      // next.
      g.setClip(0, 0, this.screenWidth, 13);
      g.drawImage(this.hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.setColor(0);
      g.fillRect(0, 0, this.screenWidth, 4);
    }
    
    g.setClip(0, 0, this.screenWidth, 13);
    // Time gauge width in pixels: 176 scaled by timeLeft over the stage limit. Example with a
    // limit of 60000: timeLeft 30000 gives 88.
    int timeBar = 176 * (this.timeLeft % (GameMidlet.timeLimit() - 1)) / GameMidlet.timeLimit();

    //時間ゲージ
    g.setColor(0xFF3300);
    g.fillRect(0, 0, timeBar, 2);
    //移動エネルギーゲージ
    int energyBar = 176 * this.moveEnergy / 3000;
    // Energy gauge, 176 * moveEnergy / 3000 px wide: full at 3000, 88 px at 1500, empty at 0.
    g.setColor(0x99FBFA);
    g.fillRect(0, 2, energyBar, 2);
    // Messages and the pause caption are clipped to the area above floorY.
    g.setClip(0,0,this.screenWidth,this.floorY);
    if (this.messageVisible == true) 
    {
        GameMidlet.drawButton(g, messageText.toString(), messageCentered, screenWidth, floorY, 0, 0);
        System.gc();
    }
    if (this.paused == true) 
    {
      GameMidlet.drawTextCentered( "paused", (this.floorY / 2) + 8, g, this );
      System.gc();
    }
  }
}
