/*
 * Bundles the per-level tuning values as public byte and short fields, filled once by the
 * constructor from a part number. The constructor first writes a default for every field, then a
 * switch overwrites most of them for the part numbers it knows. Nothing is validated or recomputed
 * afterwards, so callers read the fields directly and may change them.
 */
package game.engine;

final class LevelConfig 
{
	public byte hasIntro;
	public short baseHealth;
	public byte lives;
	public byte startX;
    public byte startY;
    public byte enemyCount;
    public byte itemCount;
    public byte checkpointFlag;
    public byte musicTrack;
    public byte spawnRate;
    public byte spawnLimit;
    public byte fireDelay;
    public byte reloadDelay;
    public short scoreTarget;
    public byte ammoCount;
    public byte speedLevel;
    public byte armorLevel;
    public byte shieldLevel;
    public byte powerupCount;
    public byte bonusCount;
    public short timeLimit;
    public byte enemySpeed;
    public byte enemyRange;
    public byte hasHint;
    public byte hasBoss;
    public short bossTimer;
    public short pointReward;
    public byte retryCount;
    public byte rankLevel;
    public byte hasTutorial;
    
    /**
     * Builds the configuration for one part. Any part value without a case, such as 2 or 7, keeps
     * every default below, so for example scoreTarget stays 1000 and timeLimit stays 400.
     */
    public LevelConfig(byte part) 
    {
	    // Defaults come first so that fields a case does not assign still hold a defined value;
	    // the switch below relies on this order.
	    hasIntro=1;
	    hasHint=0;
	    hasBoss=0;
	    hasTutorial=0;
	    startX=0;
	    startY=0;
	    enemyCount=0;
	    itemCount=0;
	    checkpointFlag=0;
	    musicTrack=0;
	    spawnRate=0;            
	    spawnLimit=0;
	    fireDelay=0;
	    reloadDelay=0;
	    scoreTarget=1000;
	    baseHealth=0;
	    lives=0;
	    ammoCount=16;
	    // 127 is the largest value a byte can hold. Parts 3 and 6 never assign speedLevel, so they
	    // keep it, while parts 0, 1, 4 and 5 set it to 1.
	    speedLevel=127;
	    armorLevel=0;
	    shieldLevel=0;
	    powerupCount=0;
	    bonusCount=0;
	    timeLimit=400;
	    enemySpeed=0;
	    enemyRange=0;
	    bossTimer=200;
	    pointReward=5000;
	    retryCount=5;
	    // Parts 1 and 5 do not set rankLevel and so keep this 1; parts 0, 3, 4 and 6 set it
	    // themselves.
	    rankLevel=1;
	    
        // There is no case 2 and no default branch, so unknown part values keep the defaults.
        // Every case that exists ends in break, so no case spills into the next.
        switch (part) 
        {
        // Every known part clears hasIntro and sets lives 2, start position 0,0 and musicTrack 1.
        case 0:
            hasIntro=0;
            baseHealth=15;
            lives=2;
            startX=0;
            startY=0;
            enemyCount=2;
            itemCount=0;
            checkpointFlag=0;
            musicTrack=1;
            spawnRate=8;
            spawnLimit=9;
            fireDelay=6;
            reloadDelay=4;
            enemySpeed=50;
            enemyRange=30;
            
            hasHint=0;
            hasTutorial=2;
            hasBoss=0;
            ammoCount=26;
            armorLevel=6;
            shieldLevel=4;
            speedLevel=1;
            powerupCount=0;
            bonusCount=0;
            
            scoreTarget=500;
            timeLimit=500;
            pointReward=1000;
            retryCount=3;
            rankLevel=0;
            break;
            
        // Part 1 differs from part 0 mainly in baseHealth (50 against 15), enemyCount 3, its spawn
        // and delay values, a shorter timeLimit of 170 and pointReward 4000; bossTimer keeps its
        // default 200 here, as in every part.
        case 1:
            hasIntro=0;
            baseHealth=50;
            lives=2;
            startX=0;
            startY=0;
            enemyCount=3;
            itemCount=0;
            checkpointFlag=0;
            musicTrack=1;
            spawnRate=10;
            spawnLimit=11;
            fireDelay=7;
            reloadDelay=4;
            enemySpeed=60;
            enemyRange=15;
            
            hasHint=0;
            hasTutorial=2;
            hasBoss=0;
            ammoCount=20;
            armorLevel=7;
            shieldLevel=4;
            speedLevel=1;
            powerupCount=0;
            bonusCount=0;
            
            scoreTarget=500;
            timeLimit=170;
            
            pointReward=4000;
            retryCount=3;
            break;
            
        // Parts 3 and 6 share spawnRate 3, spawnLimit 2 and fireDelay 4, and are the only cases
        // that set hasTutorial to 0.
        case 3:
            hasIntro=0;
            baseHealth=25;
            lives=2;
            startX=0;
            startY=0;
            enemyCount=2;
            itemCount=0;
            checkpointFlag=0;
            musicTrack=1;
            
            spawnRate=3;
            spawnLimit=2;
            fireDelay=4;
            reloadDelay=4;
            enemySpeed=40;
            enemyRange=30;
            
            hasHint=0;
            hasTutorial=0;
            hasBoss=0;
            ammoCount=28;
            armorLevel=1;
            shieldLevel=1;
            powerupCount=0;
            bonusCount=0;
            
            scoreTarget=200;
            timeLimit=130;
            pointReward=1200;
            retryCount=3;
            rankLevel=2;
            break;
            
            
        // Part 4 repeats the part 0 values except baseHealth 1, ammoCount 16, pointReward 700 and
        // rankLevel 1.
        case 4:
            hasIntro=0;
            baseHealth=1;
            lives=2;
            startX=0;
            startY=0;
            enemyCount=2;
            itemCount=0;
            checkpointFlag=0;
            musicTrack=1;
            
            spawnRate=8;
            spawnLimit=9;
            fireDelay=6;
            reloadDelay=4;
            enemySpeed=50;
            enemyRange=30;
            
            hasHint=0;
            hasTutorial=2;
            hasBoss=0;
            ammoCount=16;
            armorLevel=6;
            shieldLevel=4;
            speedLevel=1;
            powerupCount=0;
            bonusCount=0;
            
            scoreTarget=500;
            timeLimit=500;
            pointReward=700;
            retryCount=3;
            rankLevel=1;
            break;
        
        // Part 5 copies part 1 except baseHealth 70, pointReward 6000 and retryCount 4.
        case 5:
            hasIntro=0;
            baseHealth=70;
            lives=2;
            startX=0;
            startY=0;
            enemyCount=3;
            itemCount=0;
            checkpointFlag=0;
            musicTrack=1;
            spawnRate=10;
            spawnLimit=11;
            fireDelay=7;
            reloadDelay=4;
            enemySpeed=60;
            enemyRange=15;
            
            hasHint=0;
            hasTutorial=2;
            hasBoss=0;
            ammoCount=20;
            armorLevel=7;
            shieldLevel=4;
            speedLevel=1;
            powerupCount=0;
            bonusCount=0;
            
            scoreTarget=500;
            timeLimit=170;
            
            pointReward=6000;
            retryCount=4;
            break;
        
            
            
        // Part 6 copies part 3 except baseHealth 6, ammoCount 18, timeLimit 230 and retryCount 6.
        case 6:
            hasIntro=0;
            baseHealth=6;
            lives=2;
            startX=0;
            startY=0;
            enemyCount=2;
            itemCount=0;
            checkpointFlag=0;
            musicTrack=1;
            
            spawnRate=3;
            spawnLimit=2;
            fireDelay=4;
            reloadDelay=4;
            enemySpeed=40;
            enemyRange=30;
            
            hasHint=0;
            hasTutorial=0;
            hasBoss=0;
            ammoCount=18;
            armorLevel=1;
            shieldLevel=1;
            powerupCount=0;
            bonusCount=0;
            
            scoreTarget=200;
            timeLimit=230;
            pointReward=1200;
            retryCount=6;
            rankLevel=2;
            break;
        }
    }
}
