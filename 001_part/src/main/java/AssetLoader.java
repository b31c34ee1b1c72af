/*
 * Loads the actor meshes and an M3G world, moves the actor model through timed animation takes,
 * and drives a 30-slot pool of sprite particles. Particle state lives in one flat int array of
 * 13-int records, which spawnParticle fills and updateParticles advances and draws. Each frame,
 * render updates the particle slots, poses the model, may spawn a burst, then updates the
 * remaining slots. renderScene then draws the world through the shared Graphics3D with a parallel
 * camera. Most state is static, so every instance shares the model, animation playhead and
 * particle pool.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;

// ─────────────────────────────────────────────────────────────────────────────
// class AssetLoader
//
// Loads the M3G world and the actor meshes, plays the actor animations,
// drives the pooled sprite particles and renders the world through the
// shared Graphics3D context of GameCanvas.
// ─────────────────────────────────────────────────────────────────────────────
public final class AssetLoader
{

	/** Resource path of the packed data file read by openDataStream(). */
	protected static String basePath  ;

	/** One-shot initialisation flag for particle data. */
	static boolean  initialized = false ;

	/** Particle data pool: 30 particles × 13 ints. */
	static int[] particleData = new int [ 390 ]  ;

	/** Particle spawn tick counter. */
	private static int spawnCounter ;

	/** Pool cursor group B. */
	private static int poolCursorB ;

	/** Pool cursor group A. */
	private static int poolCursorA ;
	/**
	 * Count of spawned particles; spawnParticle raises it and updateParticles lowers it when a
	 * record's tick count runs out or its life drops to two or less.
	 */
	private static int liveParticles ;

	/** M3G sprite nodes used as particle visuals (30 slots). */
	static Sprite3D[] particleSprites  ;

	/** The actor whose position and facing drive the model. */
	Actor actor ;

	/**
	 * Only bit 8 is read here; when it is clear, spawnBurst does nothing.
	 */
	int flags ;

	/** The mesh currently animated and drawn. */
	static Node currentModel ;
	/** Primary mesh model of the actor. */
	static Node primaryModel ;
	/** Secondary mesh model of the actor (hidden until selected). */
	static Node secondaryModel ;
	/** Current animation playhead in milliseconds. */
	static int animTime ;
	/** Current animation frame index (= (animTime - animStart) / 100). */
	static int animFrame ;
	/** Animation range bounds (in ms) for the selected take. */
	static int animStart ;
	static int animEnd ;

	/** Currently-selected animation take index (0–3). */
	static int animSetIndex ;

	/**
	 * Copy of animSetIndex used by renderModel to pick the per-set offsets, so the offset arrays
	 * must have one entry per set (four).
	 */
	int animSetSlot ;
	/** The M3G world loaded from the Xhead.cat archive. */
	World world ;
	/**
	 * Image shared by every particle sprite created in spawnParticle; it must be set before the
	 * first spawn.
	 */
	static Image2D particleImage = null ;

	/**
	 * Row of the range table chosen by setAnimation (index / 4); valid values are 0 to 16.
	 */
	int animGroup ;
	/**
	 * Records animEnd when resetAnim reverses a forward-playing take.
	 */
	int animPosition ;

	/**
	 * Direction for advanceAnim: true adds the frame delta to animTime, false subtracts it.
	 */
	boolean playingForward ;

	/** When true the current take wraps around rather than stopping at its end. */
	boolean loop ;

	/**
	 * Taken from actor.animData[2] == 1 each render; it selects the 2048 (half-turn) target yaw.
	 */
	private boolean mirrored ;
	/**
	 * Indexed [set][group][start, end] in tens of milliseconds; setAnimation multiplies by 10, so
	 * {160, 300} becomes 1600 to 3000 ms. A {-1, -1} pair marks a take that the set does not have.
	 */
	int[][][] animRanges = new int [ ][ ][ ]
	{
		{
			{ 160, 300 }, { 570, 660 }, { 1190, 1260 }, { 1280, 1350 }, { 1370, 1460 }, { 1600, 1750 }, { 1760, 1900 }, { 1910, 1930 }, { 930, 1010 }, { 1020, 1090 }, { 780, 820 }, { 830, 910 }, { 1110, 1140 }, { 1110, 1140 }, { 1150, 1180 }, { 1150, 1180 }, { 1480, 1590 }
		}
		,
		{
			{ 130, 320 }, { 480, 570 }, { 690, 750 }, { 770, 850 }, { 870, 970 }, { 1160, 1320 }, { 1160, 1320 }, { 1340, 1360 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { 990, 1010 }, { 990, 1010 }, { 1030, 1050 }, { 1030, 1050 }, { 1070, 1140 }
		}
		,
		{
			{ 110, 200 }, { 440, 550 }, { 1080, 1150 }, { 1170, 1240 }, { 1260, 1340 }, { 1540, 1730 }, { 1540, 1730 }, { 1750, 1770 }, { 840, 900 }, { 910, 980 }, { 690, 730 }, { 740, 820 }, { 1000, 1020 }, { 1000, 1020 }, { 1040, 1060 }, { 1040, 1060 }, { 1360, 1520 }
		}
		,
		{
			{ 130, 320 }, { 500, 910 }, { 1060, 1130 }, { 1150, 1230 }, { 1250, 1330 }, { 1600, 1750 }, { -1, -1 }, { 1770, 1790 }, { 880, 960 }, { 970, 1040 }, { 750, 780 }, { 790, 860 }, { 1520, 1540 }, { 1520, 1540 }, { 1560, 1580 }, { 1560, 1580 }, { 1350, 1510 }
		}
	}  ;


	/** For each actor, the mesh index of its secondary model (0 = none). */
	static final int[] linkedModelIndex = { 0, 0, 4, 0, 0 }  ;

	/** Mesh resource names for each actor slot (used when loading _mesh.m3g). */
	static final String[] meshNames = { "F", "H", "I", "T", "J" }  ;

	/** Per-animation-set translation offsets added to the model position (×1024 → world). */
	static final float[] offsetX = { -5.828F, -0.334F, -3.353F, -25.629F }  ;
	/**
	 * Y and Z offsets follow the same per-set layout as offsetX and are added after the position
	 * is divided by 1024.
	 */
	static final float[] offsetY = { 173.671F, 151.048F, 181.589F, 168.688F }  ;
	static final float[] offsetZ = { 0.907F, -0.691F, 0.343F, 2.49F }  ;

	/** Current model yaw (4096 = full turn). */
	int yaw;

	/** Yaw the model turns towards. */
	static int targetYaw;

	/** Yaw change per rendered frame. */
	int yawStep ;

	static final int[] palette = { -43775, -22527, -31642, -24302, -46033, -46055, -59368, -59882, -16689665, -16668417, -13204225, -15556097, -13677313, -15119105, -15197953, -15329537, -14540254, -15658735, -14277082, -6776680, -14145496, -12566464, -13092792, -13619152, -985839, -5265391, -32431, -3178159, -1007, -5243887, -5244911, -4196847, -12517536, -294045, -239728 }  ;

	/**
	 * Starting value of record field 6 for type 0 particles; it drops by lifeDecay on each update.
	 */
	static int particleLife = 18 ;
	/**
	 * Added to field 2 of a type 0 particle on each update outside level 1; at 1024 units per
	 * world unit, this is 5 world units per update.
	 */
	static int gravity = 5120 ;
	static int lifeDecay = -3 ;

	/**
	 * The game argument is not kept. Particle initialisation runs only once, however many
	 * instances are built.
	 */
	public AssetLoader( FantasticFour game )
	{
		yaw = 0 ;




		// With a full turn of 4096, a 512 step turns the model between 4096 and 2048 in four
		// rendered frames.
		yawStep = 512 ;


		initParticles()  ;
	}


	/**
	 * The archive entry is parsed by the M3G Loader, and element 1 of the result is taken as the
	 * World. On any exception the error is logged and world keeps its earlier value, so
	 * renderScene may draw nothing.
	 */
	final void loadModel( String name )
	{
		try
		{
			Object3D[] objects = Loader.load(
					GameScene.loadCatEntry( "/Xhead.cat", "/" + name + ".m3g" ), 0 )  ;


			world = ( World ) objects[ 1 ]  ;
			playingForward = true ;
		}
		catch ( Exception e )
		{
			GameScene.logInfo( "error in model.init of " + e ) ;
		}
	}


	/**
	 * Splits index into group (index / 4) and set (index & 3). For example, index 9 gives group 2
	 * and set 1, so the range {690, 750} becomes 6900 to 7500 ms. The playhead is then clamped
	 * into that range. An index of 68 or more overruns the table.
	 */
	final void setAnimation( int index, boolean loop )
	{
		animGroup = index / 4  ;

		animSetIndex = index & 3  ;
		animSetSlot = animSetIndex ;


		animStart = animRanges[ animSetIndex ][ animGroup ][ 0 ] * 10 ;
		animEnd = animRanges[ animSetIndex ][ animGroup ][ 1 ] * 10 ;


		// For a -1 take, start and end are both -10, so the playhead is forced to -10 before the
		// warning is logged.
		if ( animTime < animStart )
		{
			animTime = animStart ;
		}


		if ( animTime > animEnd )
		{
			animTime = animEnd ;
		}






		// Unused takes are marked with -1 in the range table.
		if ( animRanges[ animSetIndex ][ animGroup ][ 0 ] == -1 )
		{
			GameScene.logError( "!!! Warning: illegal animation selected " + animSetIndex + " on " + animGroup ) ;
		}

		this.loop = loop ;


	}


	/**
	 * Switches playback to backward. animPosition is only captured when the take was playing
	 * forward, so repeated calls keep the first value.
	 */
	final void resetAnim()
	{
		if ( playingForward )
		{
			animPosition = animEnd ;
		}

		playingForward = false ;
	}


	final void startAnim()
	{
		playingForward = true ;
	}


	static void setBasePath( String path )
	{
		basePath = path  ;
	}

	// Opens the packed data file and skips to the entry whose tag is the
	// hash code of "/" + filename.
	private static DataInputStream openDataStream( String filename )
			throws IOException
	{
		// Entries in the packed file are found by matching this int tag.
		int tag = ( "/" + filename ).hashCode()  ;
		// getClass() is called on a String only to reach getResourceAsStream; basePath serves both
		// as that receiver and as the resource path, so it must be set first.
		InputStream in = basePath.getClass().getResourceAsStream( basePath )  ;
		DataInputStream dis = new DataInputStream( in )  ;
		// The two leading header ints are skipped unread.
		dis.readInt() ;
		dis.readInt() ;
		// Each entry is a tag, a length and a payload; non-matching payloads are skipped. If no
		// tag matches, reading past the end throws and the callers return null. On success the
		// stream sits at the entry's length int.
		while ( dis.readInt() != tag )
		{
			dis.skipBytes( dis.readInt() )  ;
		}
		return dis  ;
	}

	/**
	 * The stored length counts bytes, so 10 bytes yield 5 big-endian shorts; an odd final byte is
	 * left unread. Returns null on any IOException.
	 */
	public static short[] loadShortArray( String filename )
	{
		short[] result = null  ;
		try
		{
			DataInputStream dis = openDataStream( filename + ".bin" )  ;
			int byteLen = dis.readInt()  ;
			result = new short[ byteLen >> 1 ]  ;
			for ( int k = 0 ; k < byteLen >> 1 ; k++ )
			{
				result[ k ] = dis.readShort()  ;
			}
			dis.close()  ;
		}
		catch ( IOException e )
		{
		}
		return result  ;
	}

	/**
	 * Same lookup as loadShortArray, but returns the payload as raw bytes, or null on an
	 * IOException.
	 */
	public static byte[] loadByteArray( String filename )
	{
		byte[] result = null  ;
		try
		{
			DataInputStream dis = openDataStream( filename + ".bin" )  ;
			int byteLen = dis.readInt()  ;
			result = new byte[ byteLen ]  ;
			for ( int k = 0 ; k < byteLen ; k++ )
			{
				result[ k ] = dis.readByte()  ;
			}
			dis.close()  ;
		}
		catch ( IOException e )
		{
		}
		return result  ;
	}

	/**
	 * Both model references are cleared first, but currentModel is only replaced when the primary
	 * load succeeds; after a failure it still points at the earlier mesh. The primary root is
	 * duplicated, textured and added to GameScene.world.
	 */
	public static void loadMeshes( int actorIndex )
	{
		secondaryModel = null ;
		primaryModel = null ;
		try
		{
			Object3D[] objects = Loader.load(
					"/" + meshNames[ actorIndex ] + "_mesh.m3g" )  ;

			Object3D rootAnim =
					GameScene.findRootNode( objects )  ;


			primaryModel = ( Node ) rootAnim.duplicate()  ;
			GameScene.applyTexture( primaryModel, GameScene.textures[ 3 ] )  ;
			GameScene.world.addChild( primaryModel )  ;
			currentModel = primaryModel ;
		}
		catch ( Exception e )
		{
			GameScene.logError( "ERROR: reading animation data of" +
								"model 1 of" + e ) ;
		}

		// Only actors with a nonzero linked index get a second mesh; actor 2 links to index 4,
		// which names "J".
		if ( linkedModelIndex[ actorIndex ] != 0 )
		{











			// sec records how far loading got, so the log shows which step threw.
			int sec = 0 ;
			try
			{
				sec = 10 ;
				Object3D[] objects = Loader.load(
						"/" + meshNames[ linkedModelIndex[ actorIndex ] ] + "_mesh.m3g" )  ;

				sec = 20 ;
				Object3D rootAnim =
						GameScene.findRootNode( objects )  ;

				secondaryModel = ( Node ) rootAnim.duplicate()  ;
				sec = 30 ;



				GameScene.applyTexture( secondaryModel, GameScene.textures[ 3 ] )  ;


				sec = 40 ;
				GameScene.world.addChild( secondaryModel )  ;
				sec = 50 ;
				// The second mesh stays in the scene graph but is hidden until it becomes
				// currentModel.
				secondaryModel.setRenderingEnable( false )  ;
				sec = 60 ;
			}
			catch ( Exception e )
			{
				GameScene.logError( "ERROR: reading animation model 2 section=" + sec + " of" + e ) ;
			}
		}
	}


	/**
	 * Moves the playhead by the last frame's wall-clock delta, then wraps or clamps it into the
	 * take, and returns true when that happened. Example: start 1600, end 3000, time 2980, delta
	 * 40 gives 3020; looping gives 1620, otherwise 2999.
	 */
	public final boolean advanceAnim()
	{
		boolean wrapped = false  ;
		int dt = ( int ) GameScene.frameDelta  ;
		if ( playingForward )
		{
			animTime += dt ;
		}
		else
		{
			animTime -= dt ;
		}

		int span = animEnd - animStart  ;


		if ( animTime < animEnd )
		{
			if ( animTime < animStart )
			{
				if ( playingForward )
				{
					animTime += span ;
				}
				else
				{
					animTime = animStart ;
				}

				wrapped = true ;
			}
		}
		else
		{
			if ( loop )
			{
				animTime -= span ;
			}
			else
			{
				animTime = animEnd - 1 ;
			}


			wrapped = true ;
			// A delta larger than the whole span can leave the time past the end even after
			// subtracting the span, so it restarts at the take's start.
			if ( animTime >= animEnd )
			{
				animTime = animStart ;
			}
		}

		// Tenths of a second into the take: at 1620 ms in a take starting at 1600, the frame is 0.
		animFrame = ( animTime - animStart ) / 100 ;

















		return wrapped ;
	}


	/**
	 * Particle slots 0 to 19 are updated before the model is posed and slots 20 to 29 after the
	 * burst spawn. Any exception is logged with the last section reached.
	 */
	final void render( Graphics g )
	{



		int sec = 0 ;
		try
		{
			sec = 10 ;
			mirrored = ( actor.animData[ 2 ] == 1 ) ;
			sec = 20 ;

			sec = 30 ;
			updateParticles( 0, 20 ) ;







			sec = 40 ;


			sec = 50 ;
			renderModel( actor.x, actor.y, actor.z, mirrored ) ;
			sec = 60 ;
			sec = 70 ;
			spawnBurst() ;

			sec = 80 ;
			updateParticles( 20, 30 ) ;


			sec = 90 ;
		}
		catch ( Exception e )
		{
			GameScene.logError( "Error in Model.render() section=" + sec + " of " + e ) ;
		}
	}

	/**
	 * Eases yaw toward a target of 2048 when mirrored and 4096 otherwise. A target below 2048
	 * snaps both values to 4096. Both targets are multiples of the 512 step, so yaw lands on them
	 * exactly.
	 */
	private void renderModel( int posX, int posY, int posZ, boolean mirrored )
	{
		if ( targetYaw < 2048 )
		{
			targetYaw = 4096 ;
			yaw = 4096 ;
		}

		if ( mirrored )
		{
			targetYaw = 2048 ;
		}
		else
		{
			targetYaw = 4096 ;
		}





		if ( targetYaw > yaw )
		{
			yaw += yawStep ;
		}


		if ( targetYaw < yaw )
		{
			yaw -= yawStep ;
		}


		if ( currentModel != null )
		{
			currentModel.setRenderingEnable( true ) ;
			currentModel.animate( animTime )  ;



			// Positions are fixed point with 1024 units per world unit, plus the offset of the
			// current animation set.
			currentModel.setTranslation(
					posX / 1024.0f + offsetX[ animSetSlot ],
					posY / 1024.0f + offsetY[ animSetSlot ],
					posZ / 1024.0f + offsetZ[ animSetSlot ] ) ;



			// Integer maths gives whole degrees: a yaw of 2048 becomes 180 degrees about the Y
			// axis.
			currentModel.setOrientation( yaw * 360 / 4096, 0.0f, 1.0f, 0.0f ) ;

			// Hiding the other mesh keeps just one of the two models visible.
			if ( currentModel == primaryModel && secondaryModel != null )
			{
				secondaryModel.setRenderingEnable( false ) ;
			}


			if ( currentModel == secondaryModel && primaryModel != null )
			{
				primaryModel.setRenderingEnable( false ) ;
			}
		}
	}

	/**
	 * Marks every record free (type -1) with no ticks left (field 7 = 0).
	 */
	static void initParticles()
	{
		if ( !initialized )
		{
			for ( int i = 0 ; i < 30 ; i++ )
			{
				particleData[ i * 13 + 7 ] = 0  ;
				particleData[ i * 13 + 0 ] = -1  ;
			}

			poolCursorA = 0  ;
			poolCursorB = 0  ;
			spawnCounter = 0  ;
			liveParticles = 0  ;
			initialized = true  ;
		}
	}

	/**
	 * Record fields: 0 type (-1 = free), 1 and 2 position, 3 and 4 velocity, 6 life or scale, 7
	 * ticks left, 8 frame in 16.16, 9 and 10 first and last frame, 11 frame step (65536 = one
	 * frame per update). Five of every sixteen spawns take cursor A; the rest take cursor B.
	 * particleSprites must already hold 30 entries. The method returns the record offset, or -1
	 * when a type 0 spawn finds its slot busy.
	 */
	public static int spawnParticle( int type, int worldX, int worldZ )
	{
		spawnCounter++ ;
		int slot ;
		if ( ( spawnCounter & 0xF ) < 5 )
		{
			slot = poolCursorA++ % 30  ;
		}
		else
		{
			slot = poolCursorB++ % 30  ;
		}

		// Sprites are created lazily with alpha blending and added to the world once; later spawns
		// only re-enable them.
		if ( particleSprites[ slot ] == null )
		{
			Appearance app = new Appearance()  ;
			CompositingMode cm = new CompositingMode()  ;
			cm.setBlending( CompositingMode.ALPHA )  ;
			app.setCompositingMode( cm )  ;
			particleSprites[ slot ] =
					new Sprite3D( true, particleImage, app )  ;
			particleSprites[ slot ]
			.setScale( 20.0F, 20.0F, 20.0F )  ;
			particleSprites[ slot ].setRenderingEnable( true )  ;
			GameScene.world.addChild( particleSprites[ slot ] )  ;
		}
		else
		{
			particleSprites[ slot ].setRenderingEnable( true )  ;
		}

		int base = slot * 13 ;
		if ( type == 0 && particleData[ base + 0 ] != -1 )
		{
			return -1  ;
		}

		particleData[ base + 0 ] = type  ;
		particleData[ base + 1 ] = worldX  ;
		particleData[ base + 2 ] = worldZ  ;

		if ( type == 0 )
		{

			particleData[ base + 9 ] = 4  ;
			particleData[ base + 10 ] = 5  ;
			particleData[ base + 11 ] = 65536  ;
			particleData[ base + 8 ] = particleData[ base + 9 ] << 16  ;

			if ( GameScene.player.type == 9 )
			{
				particleData[ base + 5 ] = 16 + ( GameScene.nextRandom() & 7 )  ;
			}
			else
			{
				particleData[ base + 5 ] = GameScene.nextRandom() & 7  ;
			}


			particleData[ base + 4 ] = ( particleData[ base + 3 ] = 0 )  ;
			particleData[ base + 6 ] = particleLife  ;
			// Because & 5 yields only 0, 1, 4 or 5, the tick count is 7, 8, 11 or 12.
			particleData[ base + 7 ] = 7 + ( GameScene.nextRandom() & 5 )  ;
		}
		else if ( type == 1 )
		{

			particleData[ base + 9 ] = 0  ;
			particleData[ base + 10 ] = 3  ;
			particleData[ base + 11 ] = 65536  ;
			particleData[ base + 8 ] = particleData[ base + 9 ] << 16  ;
			// Example: worldX % 5 = 3 with projectionScale 1024 gives (20 * 1024) >> 10 = 20.
			int vscale = ( 17 + worldX % 5 ) * GameScene.projectionScale >> 10  ;
			particleData[ base + 3 ] = ( GameScene.nextRandom() - 128 ) << 4  ;
			particleData[ base + 4 ] = -GameScene.nextRandom() << 1  ;
			particleData[ base + 5 ] = 8 + ( GameScene.nextRandom() & 7 )  ;
			particleData[ base + 6 ] = vscale * 6  ;
			// Lifetime depends on the slot, since base = slot * 13.
			particleData[ base + 7 ] = 7 + ( base % 9 )  ;
		}
		else if ( type == 2 )
		{
			particleData[ base + 9 ] = 9  ;
			particleData[ base + 10 ] = 16  ;
			particleData[ base + 11 ] = 65536  ;
			particleData[ base + 8 ] = particleData[ base + 9 ] << 16  ;
			int vscale = ( 17 + worldX % 5 ) * GameScene.projectionScale >> 10  ;
			particleData[ base + 3 ] = ( GameScene.nextRandom() - 128 ) << 7  ;
			particleData[ base + 4 ] = GameScene.nextRandom() << 5  ;
			particleData[ base + 5 ] = 16 + ( GameScene.nextRandom() & 7 )  ;
			particleData[ base + 6 ] = vscale  ;
			particleData[ base + 7 ] = 10 + ( base % 9 )  ;
		}
		else if ( type == 3 )
		{

			// The pairs are (6,8), (17,17), (18,18) and (19,19); an equal pair stops frame cycling
			// in updateParticles.
			int[] frames = { 6, 8, 17, 17, 18, 18, 19, 19 }  ;
			int choice = ( GameScene.nextRandom() & 3 ) << 1  ;
			particleData[ base + 9 ] = frames[ choice ]  ;
			particleData[ base + 10 ] = frames[ choice + 1 ]  ;
			particleData[ base + 11 ] = 65536  ;
			particleData[ base + 8 ] = particleData[ base + 9 ] << 16  ;
			int vscale = ( 17 + worldX % 5 ) * GameScene.projectionScale >> 10  ;
			particleData[ base + 3 ] = ( GameScene.nextRandom() - 128 ) << 8  ;
			particleData[ base + 4 ] = ( GameScene.nextRandom() - 128 ) << 8  ;
			particleData[ base + 5 ] = 24 + ( GameScene.nextRandom() & 7 )  ;
			particleData[ base + 6 ] = vscale  ;
			particleData[ base + 7 ] = 10 + ( base % 9 )  ;
		}
		liveParticles++  ;
		return base  ;
	}


	/**
	 * Spawns two type 0 particles near the player when flags bit 8 is set. The sign of the side
	 * offset follows the player's facing, and the << 10 converts offsets into fixed-point units.
	 */
	private void spawnBurst()
	{
		int i  ;

		if ( ( flags & 8 ) == 0 )
		{
			return  ;
		}

		for ( i = 0 ; i < 2 ; i++ )
		{
			int side = GameScene.player.animData[ 2 ] == 1 ? -15 : 15  ;
			spawnParticle( 0, GameScene.player.x + ( ( GameScene.randomBelow( 60 ) - 30 + side ) << 10 ),
			GameScene.player.y + ( ( GameScene.randomBelow( 200 ) + 25 ) << 10 ) )  ;
		}
	}


	/**
	 * Updates records from index from up to to - 1. A record is live while field 7 > 0. A type 0
	 * particle dies on whichever comes first: its tick count running out, or a life reading of two
	 * or less taken before decay. Outside level 1, life runs 18, 15, 12, 9, 6, 3, 0 and ends the
	 * particle on the seventh update.
	 */
	private static void updateParticles( int from, int to )
	{
		int idx  ;

		try
		{
			idx = from  ;
			int base = from * 13  ;
			for ( ; idx < to  ; idx++ , base += 13 )
			{
				if ( particleData[ base + 7 ] > 0 )
				{
					int lifeRemaining = particleData[ base + 6 ]  ;
					int type = particleData[ base + 0 ]  ;
					int px = particleData[ base + 1 ]  ;
					int pz = particleData[ base + 2 ]  ;






					if ( particleData[ base + 9 ] != particleData[ base + 10 ] )
					{
						particleData[ base + 8 ] += particleData[ base + 11 ]  ;
						// The frame wraps once it passes the last one: with frames 4 to 5 and a
						// step of 65536, it shows 4, 5, 4.
						if ( particleData[ base + 8 ] >> 16 > particleData[ base + 10 ] )
						{
							particleData[ base + 8 ] = particleData[ base + 9 ] << 16  ;
						}
					}

					if ( GameScene.canSeeTarget( px, pz, 0 ) )
					{
						int frame = particleData[ base + 8 ] >> 16  ;
						int[] rect = GameScene.spriteRects[ frame ]  ;
						if ( particleSprites[ idx ] != null )
						{
							particleSprites[ idx ].setCrop( rect[ 0 ], rect[ 1 ], rect[ 2 ], rect[ 3 ] ) ;
							// Field 2 is used as the sprite's Y coordinate; Z stays 0.
							particleSprites[ idx ].setTranslation( px / 1024.0f, pz / 1024.0f, 0.0f )  ;
							particleSprites[ idx ].setRenderingEnable( true ) ;
						}
					}
					else if ( particleSprites[ idx ] != null )
					{

						particleSprites[ idx ].setRenderingEnable( false ) ;
					}


					if ( type == 0 )
					{

						if ( GameScene.currentLevel != 1 )
						{
							particleData[ base + 2 ] += gravity  ;
							particleData[ base + 6 ] += lifeDecay  ;
						}
						particleData[ base + 1 ] += particleData[ base + 3 ]  ;
						particleData[ base + 2 ] += particleData[ base + 4 ]  ;

						if ( lifeRemaining <= 2 )
						{
							particleData[ base + 7 ] = 0  ;

							liveParticles--  ;
							particleData[ base + 0 ] = -1  ;
						}
						else
						{

							if ( --particleData[ base + 7 ] <= 0 )
							{
								liveParticles--  ;
								particleData[ base + 0 ] = -1  ;
							}
						}
					}
					else
					{
						if ( type != 2 )
						{
							// Every type except 2 gains launchVelocity on its vertical velocity
							// each update.
							particleData[ base + 4 ] += GameScene.launchVelocity  ;
						}




						particleData[ base + 1 ] += particleData[ base + 3 ]  ;
						particleData[ base + 2 ] += particleData[ base + 4 ]  ;

						if ( --particleData[ base + 7 ] <= 0 )
						{
							particleData[ base + 0 ] = -1  ;
							liveParticles--  ;
						}
					}
				}
				else
				{
					// Dead records are marked free and their sprites hidden here, one pass after
					// their ticks reach zero.
					particleData[ base + 0 ] = -1  ;
					if ( particleSprites[ idx ] != null )
					{
						particleSprites[ idx ].setRenderingEnable( false ) ;
					}
				}
			}
		}
		catch ( Exception e )
		{
			GameScene.logError( "error in particle_render() section= of " + e ) ;
		}
	}


	/**
	 * Keeps the camera's near and far planes but switches it to a parallel projection screenHeight
	 * units tall with the screen's aspect ratio; for example, 240 by 320 gives 0.75.
	 */
	final void renderScene()
	{
		if ( world != null )
		{
			Camera camera = world.getActiveCamera()  ;
			float[] param = new float[ 4 ]  ;
			camera.getProjection( param )  ;

			camera.setParallel( GameScene.screenHeight,
					( ( float ) GameScene.screenWidth /
									GameScene.screenHeight ),
					param[ 2 ], param[ 3 ] )  ;

			camera.translate( GameScene.cameraX, 0.0f, 0.0f )  ;

			GameCanvas.graphics3D.render( world )  ;


			// Undoing the shift keeps cameraX from adding up across frames.
			camera.translate( ( -GameScene.cameraX ), 0.0f, 0.0f )  ;
		}
	}
}
