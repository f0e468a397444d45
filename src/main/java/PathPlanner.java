/*
 * Plans a shot from an origin point toward a target cell. planShot stores its arguments in fields,
 * gets a step index from GameCanvas.chooseClubIndex by distance, and draws two random values whose
 * ranges depend on level and step. It then searches nine angles around the direct bearing for the
 * one whose sampled path costs least. Path cost comes from grid lookups in blockedRows, terrain
 * and the constructor's indexMap, plus a penalty per angle step off the bearing. Angles recorded
 * with addObstacle score prohibitively until clearObstacles is called.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class PathPlanner {
    private Hashtable indexMap;
    private int level;
    private Vector obstacles;
    private Random random;
    private int[] origin;
    private byte[] targetBytes;
    private int[] offsets;
    private short terrain[];
    private int[] blockedRows;
    private int step;

    public PathPlanner(int level, Hashtable indexMap) {
        obstacles = null;
        random = new Random();
        this.level = level;
        this.indexMap = indexMap;
    }

    public int[] planShot(int[] originPoint, byte targets[], short terrainRows[], int[] blocked, int[] offsetPoint, int i) {
        origin = originPoint;
        targetBytes = targets;
        offsets = offsetPoint;
        terrain = terrainRows;
        blockedRows = blocked;
        // clubFor reads origin, targetBytes and offsets, so these fields must be assigned before
        // this call.
        step = clubFor(i);
        int highMin = 0;
        int lowValue = 0;
        int highMax = 0;
        int highValue = 0;
        int lowMin;
        int lowMax;
        if(step == 12 || level == 0)
        {
            lowMin = 10;
            lowMax = 30;
            highMin = 65;
            highMax = 95;
            // Math.abs(x % 20) + 10 yields 10 to 29 with the upper bound exclusive, so high falls
            // in 65 to 94. Under level 1 the same scheme gives low 15 to 24, and high 70 to 79 for
            // steps above 2 or 70 to 89 otherwise.
            lowValue = Math.abs(random.nextInt() % (lowMax - lowMin)) + lowMin;
            highValue = Math.abs(random.nextInt() % (highMax - highMin)) + highMin;
        } else
        if(level == 1)
        {
            lowMin = 15;
            lowMax = 25;
            highMin = 70;
            if(step > 2)
                highMax = 80;
            else
                highMax = 90;
            lowValue = Math.abs(random.nextInt() % (lowMax - lowMin)) + lowMin;
            highValue = Math.abs(random.nextInt() % (highMax - highMin)) + highMin;
        } else
        {
            lowValue = 20;
            highValue = 80;
        }
        // Array elements are evaluated left to right, so step is read after bestAngle, which may
        // have raised it.
        return new int[] {
            lowValue, highValue, bestAngle(), step
        };
    }

    private int clubFor(int i) {
        int dx = GameCanvas.toFixed((targetBytes[0] + offsets[0]) * 16 - origin[0]);
        int dy = GameCanvas.toFixed((targetBytes[1] + offsets[1]) * 16 - origin[1]);
        int distance = GameCanvas.fixedSqrt(GameCanvas.square(dx) + GameCanvas.square(dy));
        return GameCanvas.chooseClubIndex(GameCanvas.toInt(distance), i, true);
    }

    private int baseAngle() {
        // Unlike clubFor, this aims 5 right and 11 down from the target cell's corner. dy is
        // negated, so a target with a smaller y than the origin gives a positive dy.
        int dx = GameCanvas.toFixed((targetBytes[0] + offsets[0] << 4) + 5 - origin[0]);
        int dy = -GameCanvas.toFixed((targetBytes[1] + offsets[1] << 4) + 11 - origin[1]);
        int angle;
        // A dy of 0 is handled apart to avoid dividing by it: dx > 0 gives 90 degrees, and
        // anything else, even dx 0, gives 270.
        if(dy == 0 && dx > 0)
            angle = GameCanvas.degreesToRadians(GameCanvas.toFixed(90));
        else
        if(dy == 0)
            angle = GameCanvas.degreesToRadians(GameCanvas.toFixed(270));
        else
        if(dy > 0)
            angle = GameCanvas.atanFixed(GameCanvas.fixedDiv(dx, dy));
        else
            angle = 12867 + GameCanvas.atanFixed(GameCanvas.fixedDiv(dx, dy));
        if(angle < 0)
            angle = 25734 + angle;
        return angle;
    }

    private int bestAngle() {
        if(step == 12)
            return baseAngle();
        // Paths are scored over 9/8 of the club range; for example, a range of 160 gives 180.
        int distance = GameCanvas.clubRange(step, 0) * 9 >> 3;
        int base = baseAngle();
        // Nine candidates run from base - 4 to base + 4 angle steps. The first is scored before
        // the loop, and the strict < keeps the lowest angle among equal scores.
        int angle = base - 4 * GameCanvas.ANGLE_STEP;
        int bestScore = scorePath(angle, base, distance);
        for(int candidate = base - 3 * GameCanvas.ANGLE_STEP; candidate <= base + 4 * GameCanvas.ANGLE_STEP; candidate += GameCanvas.ANGLE_STEP)
        {
            int score = scorePath(candidate, base, distance);
            if(score < bestScore)
            {
                bestScore = score;
                angle = candidate;
            }
        }

        // No clear path: try the next step and search again.
        if(bestScore > 35 && step < 11)
        {
            // Each recursion raises step by one and stops once it reaches 11. The inner call wraps
            // its own angle.
            step++;
            angle = bestAngle();
        }
        if(angle < 0)
            angle = GameCanvas.ANGLE_WRAP + GameCanvas.ANGLE_STEP + angle;
        return angle;
    }

    private int scorePath(int angle, int base, int distance) {
        if(obstacles != null)
        {
            // An angle recorded with addObstacle scores 1000, far above the 35 that bestAngle
            // accepts.
            for(int n = 0; n < obstacles.size(); n++)
                if(((Integer)obstacles.elementAt(n)).intValue() == angle)
                    return 1000;

        }
        int cost = 0;
        int dx = GameCanvas.toInt(GameCanvas.fixedMul(GameCanvas.toFixed(distance), GameCanvas.sinFixed(angle)));
        int dy = GameCanvas.toInt(GameCanvas.fixedMul(GameCanvas.toFixed(distance), GameCanvas.cosFixed(angle)));
        int endX = origin[0] + dx;
        int endY = origin[1] - dy;
        int length = GameCanvas.toInt(GameCanvas.fixedSqrt(GameCanvas.toFixed(dx * dx) + GameCanvas.toFixed(dy * dy)));
        int farThreshold = (length * 3) / 4;
        int signX = dx <= 0 ? -1 : 1;
        int signY = dy <= 0 ? 1 : -1;
        // direction comes from |dx| / length, and signX and signY restore the quadrant when
        // stepping along it.
        int direction = GameCanvas.acosFixed(GameCanvas.fixedDiv(GameCanvas.toFixed(Math.abs(dx)), GameCanvas.toFixed(length)));
        // Sample the path every 16 units; terrain only counts on the last quarter.
        for(int d = 1; d <= length; d += 16)
        {
            int x = origin[0] + signX * GameCanvas.toInt(GameCanvas.fixedMul(GameCanvas.toFixed(d), GameCanvas.cosFixed(direction)));
            int y = origin[1] + signY * GameCanvas.toInt(GameCanvas.fixedMul(GameCanvas.toFixed(d), GameCanvas.sinFixed(direction)));
            cost += cellCost(x, y, d > farThreshold);
        }

        // Each angle step away from base adds 3 (base + 2 steps adds 6), so near-equal paths
        // favour the direct line.
        return cost + 3 * (Math.abs(angle - base) / GameCanvas.ANGLE_STEP);
    }

    private int cellCost(int x, int y, boolean far) {
        int cost = 0;
        int column = x >> 4;
        int row = y >> 4;
        // Cells outside the 16 columns or the blockedRows rows cost 20. A set bit in a row's upper
        // 16 bits costs 10, and one in its lower 16 bits costs 1. Example: x 40, y 100 is column
        // 2, row 6, so bit 18 and then bit 2 of blockedRows[6] are tested.
        if(column < 0 || column > 15 || row < 0 || row >= blockedRows.length)
            cost += 20;
        else
        if((blockedRows[row] & 1 << column + 16) != 0)
            cost += 10;
        else
        if((blockedRows[row] & 1 << column) > 0)
            cost++;
        else
        if(far && (terrain[row] & 1 << column) > 0)
        {
            // indexMap needs an entry for every terrain cell reached here, or intValue on the null
            // result throws. Kinds below 13 cost 2, others 20.
            int kind = ((Integer)indexMap.get(new Integer((row << 4) + column))).intValue();
            if(kind < 13)
                cost += 2;
            else
                cost += 20;
        }
        return cost;
    }

    public void addObstacle(int i) {
        // The list outlives planShot calls until clearObstacles drops it.
        if(obstacles == null)
            obstacles = new Vector(2, 2);
        obstacles.addElement(new Integer(i));
    }

    public void clearObstacles() {
        if(obstacles != null)
        {
            obstacles = null;
            Runtime.getRuntime().gc();
        }
    }
}
