/*
 * Interstitial screen that loads the next screen's assets in small steps across ticks and then
 * hands control to that screen. enter must run first to supply the canvas and graphics; start or
 * startWithMode then records both screens, lets the current one update, and installs this loader
 * as the canvas's current screen. Each tick calls loadAssets, which picks a loading sequence by
 * the next screen's phase and returns true while work remains; when it returns false, tick turns
 * on the progress drawing and advanceScene enters the next screen and chooses its music.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class SceneLoader
extends GameScreen
{
	/**
	 * The screen shown before loading, updated once in start, and the screen entered when loading
	 * finishes.
	 */
	private GameScreen currentScreen;
	private GameScreen nextScreen;

	private boolean loading = true;
	/**
	 * Stays false until the first load completes, so that first sequence runs without the progress
	 * display; every later load draws it.
	 */
	private boolean drawingProgress = false;

	public SceneLoader() {
		// Phase 3 marks this loader; advanceScene stops all players when the screen made current
		// has phase 3.
		phase = 3;
	}

	/**
	 * Must be called before start, which writes gameCanvas.currentScreen.
	 */
	public final void enter(FontHolder display)
	{
		gameCanvas = display;
		graphics = display.graphics;
	}

	/**
	 * Returns false and changes nothing when next is null.
	 */
	public final boolean start(GameScreen current, GameScreen next)
	{
		if(next == null)
			return false;
		else
		{
			currentScreen = current;
			nextScreen = next;
			loading = true;
			if(currentScreen != null)
				currentScreen.update();
			gameCanvas.currentScreen = this;
			animTick = 0;
			return true;
		}
	}

	/**
	 * Same as start, but also stores state in menuState.
	 */
	public final boolean startWithMode(GameScreen current, GameScreen next, byte state)
	{
		if(next == null)
			return false;
		else
		{
			currentScreen = current;
			nextScreen = next;
			menuState= state;
			loading = true;
			if(currentScreen != null)
				currentScreen.update();
			gameCanvas.currentScreen = this;
			animTick = 0;
			return true;
		}
	}

	/**
	 * Does one loading step per call and returns true while more steps remain for the next
	 * screen's phase. A phase other than 0, 1 or 4 returns false at once, so such a screen is
	 * entered on the first tick.
	 */
	private boolean loadAssets()
	{
		boolean more = false;
		if ( this.drawingProgress )
		{
			this.graphics.setClip( 0, 0, 240, 320 );
			this.graphics.setColor( 0 );
			this.graphics.fillRect( 0, 0, 240, 320 );
			this.graphics.drawImage( images[69], 120, 297, 17 );
			// animTick / 3 % 3 is 0 to 2, so one to three dots are drawn 6 pixels apart from x
			// 142; animTick 7 gives 7 / 3 = 2 and 2 % 3 = 2, three dots. Anchor 17 is HCENTER |
			// TOP.
			for ( int i = 0; i <= gameCanvas.animTick / 3 % 3; i++ )
			{
				this.graphics.drawImage( images[27], 142 + i * 6, 306, 17 );
			}
		}
		if ( this.nextScreen.phase == 0 )
		{
			// Phase 0 work runs on even frameCount values 2 to 14, one step each; odd values only
			// return true, so the work spreads over every other tick. At 14 frameCount returns to
			// 0 and the sequence reports done.
			if ( ++this.frameCount == 2 )
			{
				more = true;
				loadSprites();
			}
			else if ( this.frameCount == 4 )
			{
				more = true;
				if ( GameScreen2.party == null )
				{
					if ( scrollIndex == 0 )
					{
						this.gameCanvas.menu.loadHero( 0 );

					}
					else
					{
						// Any nonzero scrollIndex calls loadHero for indices 0 to 4 instead of
						// only 0.
						for ( int i = 0; i < 5; i++ )
						{
							this.gameCanvas.menu.loadHero( i );
						}
					}
					// The heroes and the camera are created only on the first entry, when the party is
					// still null.
					GameScreen2.camera = new Camera();
				}
			}
			else if ( this.frameCount == 6 )
			{
				more = true;
				if ( GameScreen2.inventory == null )
				{
					GameScreen2.inventory = new Vector<>();
					GameMenu.resetGame();
				}
			}
			else if ( this.frameCount == 8 )
			{
				more = true;
				// loadLevel runs only while no actions are loaded, so actions already in place are
				// kept.
				if ( GameDataLoader.actions == null )
				{
					loadLevel(level);
				}
			}
			else if ( this.frameCount == 10 )
			{
				more = true;
				// Loads each party member's portrait from /5/<portraitId>.bmp unless that slot is
				// already filled; portraitId must be a valid index into portraits.
				for ( int i = 0; i < GameScreen2.party.size(); i++ )
				{
					if ( portraits[GameScreen2.party.elementAt( i ).portraitId] == null )
					{
						portraits[GameScreen2.party.elementAt( i ).portraitId] = loadResourceImage(
								"/5/" + GameScreen2.party.elementAt( i ).portraitId + ".bmp", 0L );
					}
				}
			}
			else if ( this.frameCount == 12 )
			{
				if ( this.gameCanvas.gameScreen.overlayImage == null )
				{
					this.gameCanvas.gameScreen.overlayImage = loadResourceImage( "/10/0.bmp", 0L );
				}
				more = true;
			}
			else if ( this.frameCount == 14 )
			{
				for ( int i = 0; i < GameData.heroIds.length; i++ )
				{
					if ( portraits[GameData.heroIds[i]] == null )
					{
						portraits[GameData.heroIds[i]] = loadResourceImage( "/5/" + GameData.heroIds[i] + ".bmp", 0L );
					}
				}
				this.frameCount = 0;
				more = false;
			}
			else
			{
				more = true;
			}
		}
		else if ( this.nextScreen.phase == 1 )
		{
			// Phase 1 loads the first missing menu image per call in fixed order, then runs
			// initGame, the font load and loadImages, each gated by a field being null; once all
			// are set, more stays false and loading ends. If a step leaves its gating field null,
			// the same step runs again on the next tick.
			if ( this.gameCanvas.menu.backImage == null )
			{
				more = true;
				this.gameCanvas.menu.backImage = loadResourceImage( "/12/2.bmp", 0L );
			}
			else if ( this.gameCanvas.menu.background == null )
			{
				more = true;
				this.gameCanvas.menu.background = loadResourceImage( "/12/5.bmp", 0L );
			}
			else if ( this.gameCanvas.menu.frontImage == null )
			{
				more = true;
				this.gameCanvas.menu.frontImage = loadResourceImage( "/12/6.bmp", 0L );
			}
			else if ( this.gameCanvas.menu.spareImage == null )
			{
				more = true;
				this.gameCanvas.menu.spareImage = loadResourceImage( "/12/8.bmp", 0L );
			}
			else if ( this.gameCanvas.menu.selectedSlot == null )
			{
				more = true;
				this.gameCanvas.menu.selectedSlot = loadResourceImage( "/12/7.bmp", 0L );
			}
			else if ( this.gameCanvas.menu.selectedSlotSide == null )
			{
				more = true;
				this.gameCanvas.menu.selectedSlotSide = loadResourceImage( "/12/1.bmp", 0L );
			}
			else if ( this.gameCanvas.menu.slotSide == null )
			{
				more = true;
				this.gameCanvas.menu.slotSide = loadResourceImage( "/12/0.bmp", 0L );
			}
			else if ( this.gameCanvas.menu.leftArrow == null )
			{
				more = true;
				this.gameCanvas.menu.leftArrow = loadResourceImage( "/12/3.bmp", 0L );
			}
			else if ( this.gameCanvas.menu.rightArrow == null )
			{
				more = true;
				this.gameCanvas.menu.rightArrow = loadResourceImage( "/12/4.bmp", 0L );
			}
			else if ( GameData.tileImages == null )
			{
				this.gameCanvas.initGame();
				more = true;
			}
			else if ( EffectData.sparkleEffect == null )
			{
				FontHolder.loadFonts();

				more = true;
			}
			else if ( this.images == null )
			{
				this.loadImages();
				more = true;
			}
		}
		else if ( this.nextScreen.phase == 4 )
		{
			// Phase 4 fills the battle and unit images the same way, one per call, before loading
			// the battle data.
			if ( this.gameCanvas.battle.topImage == null )
			{
				more = true;
				this.gameCanvas.battle.topImage = loadResourceImage( "/4/1.bmp", 0L );
			}
			else if ( this.gameCanvas.battle.middleImage == null )
			{
				more = true;
				this.gameCanvas.battle.middleImage = loadResourceImage( "/4/5.bmp", 0L );
			}
			else if ( this.gameCanvas.battle.bottomImage == null )
			{
				more = true;
				this.gameCanvas.battle.bottomImage = loadResourceImage( "/4/6.bmp", 0L );
			}
			else if ( this.gameCanvas.battle.leftImage == null )
			{
				more = true;
				this.gameCanvas.battle.leftImage = loadResourceImage( "/4/3.bmp", 0L );
			}
			else if ( this.gameCanvas.battle.rightImage == null )
			{
				more = true;
				this.gameCanvas.battle.rightImage = loadResourceImage( "/4/0.bmp", 0L );
			}
			else if ( this.gameCanvas.battle.cursorImage == null )
			{
				more = true;
				this.gameCanvas.battle.cursorImage = loadResourceImage( "/4/4.bmp", 0L );
			}
			else if ( this.gameCanvas.battle.frameImage == null )
			{
				more = true;
				this.gameCanvas.battle.frameImage = loadResourceImage( "/4/2.bmp", 0L );
			}
			else if ( Unit.hitImage == null )
			{
				Unit.hitImage = loadResourceImage( "/ini.bmp", 0L );
				more = true;
			}
			else if ( Unit.skillImage == null )
			{
				Unit.skillImage = loadResourceImage( "/mni.bmp", 0L );
				more = true;
			}
			else if ( Unit.deathImage == null )
			{
				Unit.deathImage = loadResourceImage( "/mi.bmp", 0L );
				more = true;
			}
			else
			{
				DataInputStream in;

				// scrollIndex 0 reads /6/99.pak and resets battle progress; otherwise the pak is
				// numbered scrollIndex - 1, so scrollIndex 3 reads /6/2.pak. With a nonzero
				// scrollIndex more stays false, so this call ends loading.
				if ( scrollIndex == 0 )
				{
					this.gameCanvas.battle.started = true;
					this.gameCanvas.battle.stepIndex = 0;
					GameScreen2.scriptIndex = 0;

					in = new DataInputStream( getClass().getResourceAsStream( "/6/99.pak" ) );
				}
				else
				{
					in = new DataInputStream( getClass().getResourceAsStream( "/6/" + ( scrollIndex - 1 ) + ".pak" ) );
				}
				try
				{
					this.gameCanvas.battle.load( in );
				}
				catch ( Exception ex2 )
				{
					ex2.printStackTrace();
				}
				if ( scrollIndex == 0 )
				{
					// Needs GameDataLoader.texts to be loaded already; if no group has id 0 the
					// previous script is kept.
					for ( int i = 0; i < GameDataLoader.texts.length; i++ )
					{
						if ( 0 == GameDataLoader.texts[i].id )
						{
							GameScreen2.script = GameDataLoader.texts[i].lines;

							break;
						}
					}
					// The first script cell encodes a hero ref: ref / 1000 is compared with
					// the left and right portraits, and otherwise ref % 1000 / 100 is the slot; e.g. 2345
					// gives 2 and slot 3.
					int heroRef = Integer.parseInt( GameScreen2.script[GameScreen2.scriptIndex][0] );
					if ( this.gameCanvas.gameScreen.leftPortrait == heroRef / 1000 )
					{
						this.gameCanvas.gameScreen.portraitMode = 2;
					}
					else if ( this.gameCanvas.gameScreen.rightPortrait == heroRef / 1000 )
					{
						this.gameCanvas.gameScreen.portraitMode = 3;
					}
					else
					{
						// Leaving mode 2 or 3 for a slot mode restarts animTick.
						if ( this.gameCanvas.gameScreen.portraitMode == 2 || this.gameCanvas.gameScreen.portraitMode == 3 )
						{
							this.animTick = 0;
						}
						this.gameCanvas.gameScreen.portraitMode = (byte)( heroRef % 1000 / 100 );
					}
					GameScreen2.textPos = 0;
					more = false;
				}
			}
		}
		return more;
	}

	/**
	 * While loading, each tick runs one loadAssets step; the call that reports nothing left
	 * enables the progress display for later loads and enters the next screen in the same tick.
	 */
	public final void tick()
	{
		if(loading)
		{
			if(!loadAssets())
			{
				drawingProgress = true;
				advanceScene();
			}
			return;
		} else
		{
			advanceScene();
			return;
		}
	}

	/**
	 * update, handleKey and render do nothing; this screen draws only inside loadAssets.
	 */
	public final void update()
	{
	}

	public final void handleKey(int i)
	{
	}

	public final void render()
	{
	}

	/**
	 * Enters nextScreen and makes it current, then, only when sound is on, picks music by the new
	 * screen's phase: 3 stops all players, 4 plays track 2, 0 plays track 1 and 1 plays track 0.
	 * playMusic is skipped when playingTrack already equals the chosen track, so staying in one
	 * phase keeps the music playing.
	 */
	private void advanceScene()
	{
		if(nextScreen != null)
		{
			nextScreen.enter(gameCanvas);
			gameCanvas.currentScreen = nextScreen;
		}
		if(soundEnabled)
		{
			if(gameCanvas.currentScreen.phase == 3)
				stopAllPlayers();
			else
			if(gameCanvas.currentScreen.phase == 4)
			{
				musicTrack = 2;
				if(playingTrack != musicTrack)
				{
					playingTrack = musicTrack;
					playMusic(musicTrack);
				}
			} else
			if(gameCanvas.currentScreen.phase == 0)
			{
				musicTrack = 1;
				if(playingTrack != musicTrack)
				{
					playingTrack= musicTrack;
					playMusic(musicTrack);
				}
				// Resets this loader's frameCount so the next phase-0 load takes its first step at
				// frameCount 2.
				frameCount= 1;
				GameScreen2.saveMode = 0;
			} else
			if(gameCanvas.currentScreen.phase == 1)
			{
				musicTrack = 0;
				if(playingTrack != musicTrack)
				{
					playingTrack = musicTrack;
					playMusic(musicTrack);
				}
			}
		}
	}
}
