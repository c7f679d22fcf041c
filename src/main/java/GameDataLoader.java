/*
 * Loads one map's scripted actions and text groups from packed resource files into static arrays,
 * then runs those actions as the camera's lastTile moves. The constructor resets all static state,
 * reads this map's slice of the action file and of the text file, and hands the bytes to
 * parseActions and parseTexts, which decode them and drop the raw bytes. runActions is then called
 * repeatedly; actionIndex, actionStep, pendingAdvance and complete carry its progress between
 * calls, and a new constructor call starts it over. All state is static, so only one map's data is
 * held at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

final class GameDataLoader {
	/**
	 * Decoded action records of the current map, in file order; null until a load succeeds, and it
	 * stays null when the action resource cannot be read.
	 */
	public static Action[] actions;
	/**
	 * Raw slices of the two data files; each is set back to null once its parser has run.
	 */
	private static byte[] actionBytes, textBytes;
	static byte[] buffer;
	static TextGroup[] texts;
	/**
	 * Index of the head action of the run that runActions is on; reaching actions.length sets
	 * complete.
	 */
	public static short actionIndex;
	/**
	 * 1-based offset from actionIndex to the action being executed; it grows by one for each
	 * chained follower, so actionIndex + actionStep - 1 is the action in hand.
	 */
	public static byte actionStep;
	/**
	 * pendingAdvance is set when runActions moves on to a chained action, complete once
	 * actionIndex has passed every action; the constructor clears both.
	 */
	public static boolean pendingAdvance = false, complete = false;
	
	static {
		actionBytes = textBytes = null;
		GameDataLoader.actions = null;
	}
	
	/**
	 * mapIndex selects this map's entry in each file's index table. If the action resource is
	 * missing, the exception is swallowed, actions stays null and runActions returns at once.
	 */
	public GameDataLoader(int mapIndex) {
		actionBytes = null;
		textBytes = null;
		actions = null;
		texts = null;
		actionIndex = 0;
		actionStep = 1;
		pendingAdvance = false;
		complete = false;
		
		DataInputStream in = null;
		
		try {
			// scrollIndex 0 selects the separate 99 pair of action and text files; any other value
			// uses the regular ones.
			if ( GameScreen.scrollIndex == 0 ) {
				in = new DataInputStream( getClass().getResourceAsStream("/sj99.dat") );
			}
			else {
				in = new DataInputStream( getClass().getResourceAsStream("/sj.dat") );
			}
			
			// The index table is a short count followed by count shorts, entry n being the record
			// number where map n ends; map n's records run from entry n-1 (0 for map 0) up to
			// entry n.
			short count = in.readShort();
			short start;
			short end;
			
			if ( mapIndex > 0 ) {
				// For mapIndex 3: skip entries 0 and 1 (4 bytes), then read entry 2 as start and
				// entry 3 as end.
				in.skipBytes( (mapIndex - 1) << 1 );
				start = in.readShort();
				end = in.readShort();
			}
			else {
				start = 0;
				end = in.readShort();
			}
			
			// skip the rest of the index table, then the earlier maps' 12-byte records and their count bytes
			in.skipBytes( (count - mapIndex - 1) << 1 );
			// With start 40 and mapIndex 3 this skips 40 * 12 + 3 = 483 bytes.
			in.skipBytes( start * 12 + mapIndex );
			
			// Each record is 12 bytes (kind byte, chained flag, two range shorts, three payload
			// shorts); the extra byte holds the map's leading record count that parseActions reads
			// first.
			actionBytes = new byte[(end - start) * 12 + 1];
			
			in.readFully(actionBytes, 0, actionBytes.length);
			in.close();
		}
		catch ( Exception ex2 ) {}
		
		parseActions();
		
		try {
			// The text file is picked by mapIndex range (below 62, below 172, the rest), but the
			// same mapIndex still indexes the chosen file's own offset table.
			if ( GameScreen.scrollIndex == 0 ) {
				in = new DataInputStream( getClass().getResourceAsStream("/dx99.dat") );
			}
			else if ( mapIndex < 62 ) {
				in = new DataInputStream( getClass().getResourceAsStream("/dx.dat") );
			}
			else if ( mapIndex < 172 ) {
				in = new DataInputStream( getClass().getResourceAsStream("/dx2.dat") );
			}
			else {
				in = new DataInputStream( getClass().getResourceAsStream("/dx3.dat") );
			}
			
			int offset;
			
			// The text table is a short count then one int end offset per map, used like the
			// action index but with 4-byte entries.
			short count = in.readShort();
			int length;
			
			if ( mapIndex > 0 ) {
				
				in.skipBytes( (mapIndex - 1) << 2 );
				
				offset = in.readInt();
				// length is this map's end offset minus the previous map's; entries 1200 and 1750
				// give 550 bytes.
				length = in.readInt() - offset;
			}
			else {
				offset = 0;
				length = in.readInt();
			}
			
			textBytes = new byte[length];
			
			// skip the rest of the offset table, then the earlier maps' text data
			in.skipBytes( count - ( mapIndex + 1 << 2 ) );
			in.skipBytes( offset );
			in.readFully(textBytes, 0, textBytes.length);
			in.close();
		}
		catch (Exception e) {
			// Unlike the action load, a text read failure is printed; texts then stays null.
			e.printStackTrace();
		}
		
		parseTexts();
	}
	
	/**
	 * Decodes actionBytes: a signed count byte, then that many 12-byte records. The array is
	 * created before the loop, so a read failure part way leaves null entries after the last
	 * decoded record, and the exception is swallowed. A count byte above 127 reads as negative,
	 * the allocation throws, and actions stays null.
	 */
	private static void parseActions() {
		DataInputStream in = null;
		
		try {
			in = new DataInputStream( new ByteArrayInputStream(actionBytes) );
			
			int count = in.readByte();
			actions = new Action[count];
			
			for ( int i = 0; i < actions.length; ++i ) {
				
				actions[i] = new Action();
				
				// The header is common to every kind; each case below must then consume exactly
				// three shorts so the next record starts on its 12-byte boundary. A kind with no
				// case reads no payload.
				actions[i].kind = in.readByte();
				actions[i].chained = in.readBoolean();
				actions[i].fromStep = in.readShort();
				actions[i].toStep = in.readShort();
				
				switch ( actions[i].kind ) {
					
					// Kinds 0, 16, 10 and 20 carry only a text id, which runActions matches
					// against TextGroup.id.
					case 0:
					case 16:
					{
						actions[i].textId = in.readShort();
						in.readShort();
						in.readShort();
						break;
					}
					case 10: {
						actions[i].textId = in.readShort();
						in.readShort();
						in.readShort();
						break;
					}
					case 20: {
						actions[i].textId = in.readShort();
						in.readShort();
						in.readShort();
						break;
					}
					// Kind 7 loads its background image at parse time, before the action runs;
					// imageIndex must lie in 0..5 to fit the six-slot array created lazily below.
					case 7: {
						actions[i].imageIndex = in.readShort();
						actions[i].labelIndex = in.readShort();
						in.readShort();
						
						if ( GameScreen2.backgroundImages == null ) {
							GameScreen2.backgroundImages = new Image[6];
						}
						
						GameScreen2.backgroundImages[ actions[i].imageIndex ] = GameScreen.loadResourceImage( "/1/" + actions[i].imageIndex + ".bmp", 0L );
						break;
					}
					// minStep is the floor that runActions raises camera.lastTile to.
					case 6: {
						actions[i].minStep = in.readShort();
						in.readShort();
						in.readShort();
						break;
					}
					case 3: {
						actions[i].tileIndex = in.readShort();
						in.readShort();
						in.readShort();
						break;
					}
					// The stored type is remapped: 0 becomes 2, 1 becomes 3, any other value is
					// kept.
					case 2: {
						actions[i].tileIndex = in.readShort();
						actions[i].tileHeight = in.readShort();
						actions[i].tileType = (byte)in.readShort();
						if ( actions[i].tileType == 0 ) {
							actions[i].tileType = 2;
							break;
						}
						if ( actions[i].tileType == 1 ) {
							actions[i].tileType = 3;
							break;
						}
						break;
					}
					// Kinds 12, 8 and 5 share one remap, 1 to 3, 2 to 1 and 3 to 2, with 0 and
					// other values unchanged. Kind 12 stores its fields in a different order from
					// kind 2: type, then variant, then tile index.
					case 12: {
						
						actions[i].tileType = (byte)in.readShort();
						
						if ( actions[i].tileType == 1 ) {
							actions[i].tileType = 3;
						}
						else if ( actions[i].tileType == 2 ) {
							actions[i].tileType = 1;
						}
						else if ( actions[i].tileType == 3 ) {
							actions[i].tileType = 2;
						}
						
						byte logicalIndex = (byte) in.readShort();
						actions[i].tileIndex = in.readShort();
						actions[i].variant = logicalIndex;
						break;
					}
					case 5: {
						actions[i].axis = (byte)in.readShort();
						
						if ( actions[i].axis == 1 ) {
							actions[i].axis = 3;
						}
						else if ( actions[i].axis == 2 ) {
							actions[i].axis = 1;
						}
						else if ( actions[i].axis == 3 ) {
							actions[i].axis = 2;
						}
						// delta sets how far each scroll step in runActions moves, steps how many
						// calls the scroll lasts.
						actions[i].delta = (byte)in.readShort();
						actions[i].steps = in.readShort();
						break;
					}
					case 18: {
						actions[i].value = in.readShort();
						in.readShort();
						in.readShort();
						break;
					}
					case 17: {
						actions[i].itemId = in.readShort();
						actions[i].itemCount = in.readShort();
						
						in.readShort();
						break;
					}
					// Kinds 4, 11 and 19 keep no payload; their shorts are read only to stay
					// aligned.
					case 4: {
						
						in.readShort();
						in.readShort();
						in.readShort();
						break;
					}
					case 8: {
						
						actions[i].startTile = in.readShort();
						actions[i].tileType = (byte)in.readShort();
						
						if ( actions[i].tileType == 1 ) {
							actions[i].tileType = 3;
						}
						else if ( actions[i].tileType == 2 ) {
							actions[i].tileType = 1;
						}
						else if ( actions[i].tileType == 3 ) {
							actions[i].tileType = 2;
						}
						
						actions[i].chapterId = in.readShort();
						break;
					}
					
					case 11: {
						in.readShort();
						in.readShort();
						in.readShort();
						break;
					}
					
					case 19: {
						in.readShort();
						in.readShort();
						in.readShort();
						break;
					}
					
					case 21: {
						
						actions[i].music = (byte)in.readShort();
						
						in.readShort();
						in.readShort();
						break;
					}
				}
			}
			in.close();
		}
		catch ( Exception ex ) {}
		
		// The raw bytes are dropped whether or not decoding succeeded.
		actionBytes = null;
	}
	
	/**
	 * Decodes textBytes: a count byte of groups; per group an id byte and a page count byte; per
	 * page a line count byte followed by that many readUTF strings (two-byte length, then modified
	 * UTF-8). All counts are signed bytes. A failure is printed and leaves texts null or with null
	 * entries after the last group read.
	 */
	private void parseTexts() {
		DataInputStream in = null;
		
		try {
			in = new DataInputStream( new ByteArrayInputStream(textBytes) );
			
			int count = in.readByte();
			texts = new TextGroup[count];
			
			for ( int i = 0; i < texts.length; ++i ) {
				// This method is an instance method because each TextGroup is built with this
				// loader.
				texts[i] = new TextGroup(this);
				
				texts[i].id = in.readByte();
				
				// count is reused for the page count; the outer loop is bounded by texts.length,
				// so reusing it does not change the group count.
				count = in.readByte();
				texts[i].lines = new String[count][];
				
				for ( int j = 0; j < count; ++j ) {
					
					int lineCount = in.readByte();
					texts[i].lines[j] = new String[lineCount];
					
					for ( int k = 0; k < lineCount; ++k ) {
						texts[i].lines[j][k] = in.readUTF();
					}
				}
			}
			in.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		textBytes = null;
	}
	
	/**
	 * Steps through actions in file order, running those whose fromStep..toStep range contains
	 * camera.lastTile. actionIndex and actionStep persist between calls, so a chained run
	 * resumes where it left off.
	 */
	public static void runActions() {
		
		// Returns at once when no action data was loaded.
		if ( GameDataLoader.actions == null ) {
			return;
		}
		
		while ( actionIndex < GameDataLoader.actions.length ) {
			
			// The range test uses the head action at actionIndex, not the one executed; while
			// lastTile stays in the head's range the loop breaks below without advancing, so the
			// same run is revisited each call. Example: actions 0 (range 0..5), 1 chained, 2 not
			// chained, lastTile 3: the first pass runs action 0, sees 1 chained, sets actionStep
			// to 2 and loops to run action 1, then breaks because action 2 is not chained.
			if ( GameScreen2.camera.lastTile >= GameDataLoader.actions[actionIndex].fromStep && GameScreen2.camera.lastTile <= GameDataLoader.actions[actionIndex].toStep ) {
				
				Action action = GameDataLoader.actions[actionIndex + GameDataLoader.actionStep - 1];
				
				// Done actions skip the switch but still reach the chain check, so a chain walks
				// past them.
				if ( !action.done ) {
					switch ( action.kind ) {
						
						case 0:
						case 16: {
							
							// The script is cleared first, so when no TextGroup has a matching id
							// it ends up null.
							GameScreen2.script = null;
							
							// This second test uses the action's own fromStep..toStep; in or out
							// of that range the action is marked done, and only in range does it
							// set the script.
							if ( GameScreen2.camera.lastTile >= action.fromStep && GameScreen2.camera.lastTile <= action.toStep ) {
								for ( int i = 0; i < GameDataLoader.texts.length; ++i ) {
									if ( action.textId == GameDataLoader.texts[i].id ) {
										GameScreen2.script = GameDataLoader.texts[i].lines;
										break;
									}
								}
								
								action.done = true;
								break;
							}
							
							action.done = true;
							break;
						}
						case 10: {
							
							GameScreen2.script = null;
							
							if ( GameScreen2.camera.lastTile >= action.fromStep && GameScreen2.camera.lastTile <= action.toStep ) {
								for ( int i = 0; i < GameDataLoader.texts.length; ++i ) {
									if ( action.textId == GameDataLoader.texts[i].id ) {
										GameScreen2.script = GameDataLoader.texts[i].lines;
										break;
									}
								}
								
								action.done = true;
								break;
							}
							
							action.done = true;
							break;
						}
						case 20: {
							
							GameScreen2.script = null;
							
							if ( GameScreen2.camera.lastTile >= action.fromStep && GameScreen2.camera.lastTile <= action.toStep ) {
								for ( int i = 0; i < GameDataLoader.texts.length; ++i ) {
									if ( action.textId == GameDataLoader.texts[i].id ) {
										GameScreen2.script = GameDataLoader.texts[i].lines;
										break;
									}
								}
								
								action.done = true;
								break;
							}
							
							action.done = true;
							break;
						}
						case 7: {
							
							if ( GameScreen2.camera.lastTile >= action.fromStep && GameScreen2.camera.lastTile <= action.toStep ) {
								action.done = true;
								break;
							}
							
							action.done = true;
							break;
						}
						
						case 6: {
							if ( GameScreen2.camera.lastTile >= action.fromStep && GameScreen2.camera.lastTile <= action.toStep ) {
								// Raises lastTile to minStep when it lies below it; lastTile is
								// never lowered here.
								if ( GameScreen2.camera.lastTile < action.minStep ) {
									GameScreen2.camera.lastTile = action.minStep;
									action.done = true;
								}
								else {
									action.done = true;
								}
							}
							else {
								action.done = true;
							}
							break;
						}
						case 3: {
							
							if ( GameScreen2.camera.lastTile >= action.fromStep && GameScreen2.camera.lastTile <= action.toStep ) {
								
								// Marks the tile index unwalkable; the loop below only has an
								// effect when tileIndex is 0 and the level holds any non-null
								// tile.
								TileData.walkable[action.tileIndex] = false;
								
								for ( int i = 0; i < GameScreen2.world.level.tiles.length; ++i ) {
									
									if ( GameScreen2.world.level.tiles[i] != null && action.tileIndex == 0 ) {
										TileData.walkable[0] = false;
										break;
									}
								}
								action.done = true;
								break;
							}
							
							action.done = true;
							break;
						}
						case 2: {
							
							if ( GameScreen2.camera.lastTile >= action.fromStep && GameScreen2.camera.lastTile <= action.toStep ) {
								
								// Copies the action's height and remapped type into the tile
								// tables; for tileIndex 0 the first non-null level tile also gets
								// tileHeight as its tileIndex and tileType as its variant.
								TileData.walkable[action.tileIndex] = true;
								TileData.heights[action.tileIndex] = action.tileHeight;
								TileData.tileTypes[action.tileIndex] = action.tileType;
								
								for ( int i = 0; i < GameScreen2.world.level.tiles.length; ++i ) {
									if ( GameScreen2.world.level.tiles[i] != null && action.tileIndex == 0 ) {
										
										GameScreen2.world.level.tiles[i].tileIndex = action.tileHeight;
										TileData.walkable[0] = true;
										
										GameScreen2.world.level.tiles[i].tileVariant = action.tileType;
										break;
									}
								}
								action.done = true;
								break;
							}
							
							action.done = true;
							break;
						}
						
						case 12: {
							
							if ( GameScreen2.camera.lastTile >= action.fromStep && GameScreen2.camera.lastTile <= action.toStep ) {
								
								// done is set only when tileIndex is 0, a non-null tile exists and
								// variant is 0, and then the tile's values are written back into
								// heights and tileTypes. In every other in-range case the action
								// stays pending and runs again on each later call while the head
								// stays in range.
								for ( int i = 0; i < GameScreen2.world.level.tiles.length; ++i ) {
									
									if ( GameScreen2.world.level.tiles[i] != null && action.tileIndex == 0 ) {
										GameScreen2.world.level.tiles[i].tileVariant = action.tileType;
										
										// only a stored variant finishes the action
										if ( action.variant == 0 ) {
											
											TileData.heights[action.tileIndex] = GameScreen2.world.level.tiles[i].tileIndex;
											TileData.tileTypes[action.tileIndex] = GameScreen2.world.level.tiles[i].tileVariant;
											action.done = true;
										}
										break;
									}
								}
								break;
							}
							
							action.done = true;
							break;
						}
						case 5: {
							
							if ( GameScreen2.camera.lastTile >= action.fromStep && GameScreen2.camera.lastTile <= action.toStep ) {
								// Zero in both saved values is taken as no scroll in progress, so
								// the current scroll position seeds them.
								if ( Camera.prevScrollX == 0 && Camera.prevScrollY == 0 ) {
									Camera.prevScrollX = Camera.scrollX;
									Camera.prevScrollY = Camera.scrollY;
								}
								
								// Axes 0 and 1 scroll vertically with stepsY, 2 and 3 horizontally
								// with stepsX, one step per call. With steps 3, calls one and two
								// move and count steps down to 1, and call three makes the last
								// move, zeroes the saved values and marks the action done: three
								// moves in all.
								switch ( action.axis ) {
									
									case 0:
									case 1: {
										
										if ( action.steps - 1 > 0 ) {
											Camera.prevScrollY += action.delta * GameData.stepsY[ action.axis ];
											
											// The saved target always advances, but scrollY only
											// follows while the target lies between 0 and the
											// level's pixelHeight minus 320.
											if ( Camera.prevScrollY >= 0 && Camera.prevScrollY <= GameScreen2.world.level.pixelHeight - 320 ) {
												Camera.scrollY = Camera.prevScrollY;
											}
											
											action.steps--;
											break;
										}
										
										Camera.prevScrollY += action.delta * GameData.stepsY[ action.axis ];
										
										if ( Camera.prevScrollY >= 0 && Camera.prevScrollY <= GameScreen2.world.level.pixelHeight - 320 ) {
											Camera.scrollY = Camera.prevScrollY;
										}
										
										// Zeroing both saved values lets the next scroll action
										// seed itself from the camera again.
										Camera.prevScrollY = ( Camera.prevScrollX = 0 );
										action.steps = 0;
										action.done = true;
										break;
									}
									
									case 2:
									case 3: {
										
										if ( action.steps - 1 > 0 ) {
											Camera.prevScrollX += action.delta * GameData.stepsX[ action.axis ];
											
											// Same clamp horizontally, against pixelWidth minus
											// 240.
											if ( Camera.prevScrollX >= 0 && Camera.prevScrollX <= GameScreen2.world.level.pixelWidth - 240 ) {
												Camera.scrollX = Camera.prevScrollX;
											}
											
											action.steps--;
											break;
										}
										
										Camera.prevScrollX += action.delta * GameData.stepsX[ action.axis ];
										
										if ( Camera.prevScrollX >= 0 && Camera.prevScrollX <= GameScreen2.world.level.pixelWidth - 240 ) {
											Camera.scrollX = Camera.prevScrollX;
										}
										
										Camera.prevScrollY = ( Camera.prevScrollX = 0 );
										action.steps = 0;
										action.done = true;
										break;
									}
								}
								break;
							}
							
							action.done = true;
							break;
						}
						// Kinds 18, 21, 4, 8 and 11 are only marked done here; the fields parsed
						// for them are not read in this method.
						case 18: {
							
							action.done = true;
							break;
						}
						case 21: {
							
							action.done = true;
							break;
						}
						case 17: {
							
							// Adds the item itemCount times, one at a time; a count of zero or
							// less adds none but still marks the action done.
							for ( int i = 0; i < action.itemCount; ++i ) {
								GameScreen2.addItemCount(action.itemId, 1);
							}
							
							action.done = true;
							break;
						}
						case 4: {
							
							action.done = true;
							break;
						}
						case 8: {
							
							action.done = true;
							break;
						}
						
						case 11: {
							
							action.done = true;
							break;
						}
						case 19: {
							
							if ( GameScreen2.camera.lastTile >= action.fromStep && GameScreen2.camera.lastTile <= action.toStep ) {
								action.done = true;
								break;
							}
							
							action.done = true;
							break;
						}
					}
				}
				
				// run the following action in the same pass when it is chained to this one
				if ( actionIndex + GameDataLoader.actionStep != GameDataLoader.actions.length && GameDataLoader.actions[actionIndex + GameDataLoader.actionStep].chained ) {
					
					// The bounds test comes first so the chained lookup never reads past the end.
					// Incrementing actionStep makes the next pass execute the follower, with the
					// head's range tested again.
					++GameDataLoader.actionStep;
					pendingAdvance = true;
					continue;
				}
				
				// Not chained: stop for this call without advancing actionIndex.
				break;
			}
			
			// Reached only when lastTile is outside the head's range; the loop then moves on to
			// the next action within the same call.
			if ( ++actionIndex == GameDataLoader.actions.length ) {
				
				complete = true;
			}
		}
		
	}
}
