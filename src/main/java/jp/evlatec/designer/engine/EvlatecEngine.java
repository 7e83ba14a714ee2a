/*
 * Sorts a cuboid of block ids into a byte grid and searches it for building interiors that a
 * lighting plan can target. Cells are coded 0 air, 1 architectural support, 2 anything else, 3
 * glass and 4 unknown. analyze walks the grid bottom-up and flood-fills enclosed air under
 * ceilings into rooms. It then uses two union-find structures to join rooms on one layer into
 * plates and to stack plates into buildings. Hollow-looking buildings and small rooms are filtered
 * out before the rest go to LightingPlanner, and user-facing failures surface as UserException
 * carrying a message key.
 */
package jp.evlatec.designer.engine;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class EvlatecEngine {
    /**
     * HALO pads each horizontal side and the top when Bounds.of estimates work. UNKNOWN is the
     * fifth grid code, and analyze treats it like code 2 when tracking floors.
     */
    public static final int MAX_VOLUME=6_000_000, MAX_SIDE=256, MAX_HEIGHT=384, MAX_LIGHTS=24_000, HALO=4, UNKNOWN=4;
    private static final int[][] DIRECTIONS={{1,0},{-1,0},{0,1},{0,-1}};
    /**
     * This is checked only after the glass test, so any id containing glass stays code 3 even if
     * it also matches here. A match sends the block to code 2 before ARCHITECTURE is tried.
     */
    private static final Pattern NON_ARCHITECTURE=Pattern.compile("water|lava|leaves|sapling|flower|grass|fern|vine|moss_carpet|torch|lantern|glowstone|sea_lantern|light_block|chain|ladder|rail|sign|banner|fence|wall$|door|trapdoor|button|pressure_plate|carpet|bed$|chest|barrel|shulker|piston|redstone|repeater|comparator|scaffolding|bamboo|cactus|sugar_cane|crop|wheat|potato|carrot|beetroot|snow_layer|cobweb|portal|candle|coral|dripstone|amethyst_cluster|lightning_rod|end_rod|structure_void");
    /**
     * Ids matching neither pattern fall to code 2, so unlisted blocks never count as walls, floors
     * or ceilings.
     */
    private static final Pattern ARCHITECTURE=Pattern.compile("concrete|terracotta|planks|log$|wood$|stem$|hyphae$|glass|stone|brick|quartz|purpur|prismarine|copper|iron_block|gold_block|diamond_block|emerald_block|netherite_block|obsidian|sandstone|deepslate|tuff|calcite|basalt|wool|slab|stairs|blackstone|polished|resin_block");
    private EvlatecEngine(){}
    public enum Preset{OFFICE,HOTEL}
    public enum FloorAmount{LOW(25),MEDIUM(50),HIGH(65);public final int rate;FloorAmount(int rate){this.rate=rate;}}
    public record Point(int x,int y,int z){} public record Size(int x,int y,int z){}
    /**
     * Corners may arrive in any order because min and max are taken per axis, and size is
     * inclusive, so coordinates 0 and 9 give 10. For example, a 100x100x100 box costs 108*108*104
     * = 1,213,056 cells, which is under the 6,000,000 cap. A side over 256 or a height over 384
     * fails regardless of the estimate.
     */
    public record Bounds(Point min,Point max,Size size){public static Bounds of(Point a,Point b){if(a==null||b==null)throw new UserException("error.points_required");var min=new Point(Math.min(a.x,b.x),Math.min(a.y,b.y),Math.min(a.z,b.z));var max=new Point(Math.max(a.x,b.x),Math.max(a.y,b.y),Math.max(a.z,b.z));var size=new Size(max.x-min.x+1,max.y-min.y+1,max.z-min.z+1);if(size.x<3||size.z<3||size.y<4)throw new UserException("error.bounds_small");long work=(long)(size.x+HALO*2)*(size.z+HALO*2)*(size.y+HALO);if(size.x>MAX_SIDE||size.z>MAX_SIDE||size.y>MAX_HEIGHT||work>MAX_VOLUME)throw new UserException("error.bounds_large");return new Bounds(min,max,size);}
        public boolean contains(Point p){return p.x>=min.x&&p.x<=max.x&&p.y>=min.y&&p.y<=max.y&&p.z>=min.z&&p.z<=max.z;}}
    public record Settings(Preset preset,int seaPercent,int seed,FloorAmount floorAmount,int floorRate,int windowGap,int lit,int spacing,int cluster,int wall,boolean officeClusters){
        public static Settings defaults(){return of(Preset.OFFICE,70,1847,FloorAmount.MEDIUM);}
        /**
         * A null preset becomes OFFICE and a null amount becomes MEDIUM. floorRate copies the
         * amount's rate, and the two presets differ only in lit, spacing, cluster and wall.
         */
        public static Settings of(Preset p,int sea,int seed,FloorAmount a){p=p==null?Preset.OFFICE:p;a=a==null?FloorAmount.MEDIUM:a;return p==Preset.OFFICE?new Settings(p,clampRatio(sea),seed,a,a.rate,3,55,6,18,90,true):new Settings(p,clampRatio(sea),seed,a,a.rate,3,58,4,4,95,true);}
        /**
         * Each with-method returns a new record with one field replaced and every other field
         * carried over.
         */
        public Settings withFloorRate(int v){return new Settings(preset,seaPercent,seed,floorAmount,v,windowGap,lit,spacing,cluster,wall,officeClusters);} public Settings withLit(int v){return new Settings(preset,seaPercent,seed,floorAmount,floorRate,windowGap,v,spacing,cluster,wall,officeClusters);} public Settings withOfficeClusters(boolean v){return new Settings(preset,seaPercent,seed,floorAmount,floorRate,windowGap,lit,spacing,cluster,wall,v);}}
    /**
     * Clamps to 0..100 and rounds to the nearest multiple of 5. For example, 72 gives 14.4, then
     * 14, then 70; 73 gives 14.6, then 15, then 75; and 150 gives 100.
     */
    public static int clampRatio(int v){return Math.round(Math.max(0,Math.min(100,v))/5f)*5;}
    /**
     * Math.multiplyExact throws ArithmeticException instead of producing a wrapped array length
     * when layer times height overflows int.
     */
    public static final class Grid{public final Point min;public final Size size;public final int layer;public final byte[] data;public Grid(Point min,Size size){this.min=min;this.size=size;layer=size.x*size.z;data=new byte[Math.multiplyExact(layer,size.y)];}
        /**
         * Storage runs x fastest, then z, then y, so each horizontal layer is one contiguous run
         * of size.x*size.z bytes. Any coordinate outside the grid reads as 2, which is neither air
         * nor support, so neighbour lookups past an edge need no separate checks. set keeps the
         * low 8 bits, and at reads them back unsigned.
         */
        public int index(int x,int y,int z){return (y*size.z+z)*size.x+x;} public int at(int x,int y,int z){return x<0||z<0||y<0||x>=size.x||z>=size.z||y>=size.y?2:Byte.toUnsignedInt(data[index(x,y,z)]);} public void set(int x,int y,int z,int v){data[index(x,y,z)]=(byte)v;} public Point world(int x,int y,int z){return new Point(x+min.x,y+min.y,z+min.z);}}
    /**
     * Glass (3) counts as support alongside code 1, so glazed walls and roofs enclose rooms just
     * as solid ones do.
     */
    public static boolean support(int state){return state==1||state==3;}
    /**
     * Air is tested before the null check. A null id or one without the "minecraft:" prefix
     * becomes 2, and the substring(10) call strips that prefix.
     */
    public static int classify(String id){if("minecraft:air".equals(id))return 0;if(id==null||!id.startsWith("minecraft:"))return 2;var s=id.substring(10);if(s.contains("glass"))return 3;if(NON_ARCHITECTURE.matcher(s).find())return 2;return ARCHITECTURE.matcher(s).find()?1:2;}
    /**
     * type and group start null, and side is fixed at construction. seaLantern is true only when
     * type equals the sea lantern id exactly.
     */
    public static final class PlanPoint{public final int x,y,z;public String type,group;public int side;PlanPoint(int x,int y,int z,int side){this.x=x;this.y=y;this.z=z;this.side=side;} public Point point(){return new Point(x,y,z);} public boolean seaLantern(){return "minecraft:sea_lantern".equals(type);}}
    public record Stats(int buildings,int partial,int hollow,int rooms,int candidates,int lights,int floors,int litFloors,int windowSkipped){} public record Result(List<PlanPoint> plan,Stats stats){}
    public static final class UserException extends RuntimeException{private final String key;public UserException(String key){super(key);this.key=key;}public String key(){return key;}}

    // Finds enclosed interior cells per layer, groups them into rooms, floor plates and buildings, then plans the lighting.
    public static Result analyze(Grid g,Bounds selection,Settings settings){int w=g.size.x,h=g.size.y,d=g.size.z,layer=w*d;short[]firstFloor=new short[layer];Arrays.fill(firstFloor,(short)-1);List<Room> rooms=new ArrayList<>();List<Plate> plates=new ArrayList<>();Union plateUnion=new Union();int[]lastPlate=new int[layer];Arrays.fill(lastPlate,-1);short[]lastCeiling=new short[layer];Arrays.fill(lastCeiling,(short)-999);int candidates=0;
        // firstFloor holds, per column, the height of the latest support cell at or below this
        // layer. Air keeps that value, while code 2 or UNKNOWN resets it to -1. An air cell gets a
        // floor only when the cell above is support and at least two air cells separate it from
        // that support. For example, with support at 10, air at 11 and 12 and a ceiling at 13,
        // y=12 gets floor 10 while y=11 is rejected. wall marks support on this layer or the one
        // below. The row scans then fill limit[0] and limit[1] with the nearest wall x to the west
        // and east, excluding the cell itself, or -1 if there is none.
        for(int y=0;y<h-1;y++){short[]floor=new short[layer];Arrays.fill(floor,(short)-1);byte[]interior=new byte[layer];byte[]wall=new byte[layer];for(int z=0;z<d;z++)for(int x=0;x<w;x++){int i=z*w+x;int s=g.at(x,y,z);if(support(s))firstFloor[i]=(short)y;else if(s==2||s==UNKNOWN)firstFloor[i]=-1;if(s==0&&support(g.at(x,y+1,z))&&firstFloor[i]>=0&&y-firstFloor[i]>=2)floor[i]=firstFloor[i];wall[i]=(byte)((support(s)||support(g.at(x,y-1,z)))?1:0);}short[][]limit=new short[4][layer];for(short[]a:limit)Arrays.fill(a,(short)-1);for(int z=0;z<d;z++){short west=-1,east=-1;for(int x=0;x<w;x++){int i=z*w+x,j=z*w+(w-1-x);limit[0][i]=west;limit[1][j]=east;if(wall[i]!=0)west=(short)x;if(wall[j]!=0)east=(short)(w-1-x);}}
        // limit[2] and limit[3] are filled the same way along z. A floored cell is interior when
        // walls exist in at least three of the four directions, so one open side is tolerated.
        // Rooms are flood-filled breadth-first across 4-neighbours whose floors differ by at most
        // one. A room turns partial if any cell, the cell above it, its floor or any wall it sees
        // lies outside the selection, or if it comes within two cells of the grid edge.
        for(int x=0;x<w;x++){short north=-1,south=-1;for(int z=0;z<d;z++){int i=z*w+x,j=(d-1-z)*w+x;limit[2][i]=north;limit[3][j]=south;if(wall[i]!=0)north=(short)z;if(wall[j]!=0)south=(short)(d-1-z);}}for(int i=0;i<layer;i++){int n=0;for(short[]a:limit)if(a[i]>=0)n++;if(floor[i]>=0&&n>=3){interior[i]=1;candidates++;}}int[]roomAt=new int[layer];Arrays.fill(roomAt,-1);List<Room>added=new ArrayList<>();for(int seed=0;seed<layer;seed++){if(interior[seed]==0||roomAt[seed]!=-1)continue;Room r=new Room(rooms.size(),y,floor[seed],w,d);ArrayDeque<Integer>queue=new ArrayDeque<>();queue.add(seed);roomAt[seed]=r.id;while(!queue.isEmpty()){int c=queue.removeFirst();int x=c%w,z=c/w;r.cells.add(c);r.floors.add((int)floor[c]);r.floor=Math.min(r.floor,floor[c]);r.minX=Math.min(r.minX,x);r.maxX=Math.max(r.maxX,x);r.minZ=Math.min(r.minZ,z);r.maxZ=Math.max(r.maxZ,z);Point p=g.world(x,y,z);if(!selection.contains(p)||!selection.contains(g.world(x,y+1,z))||!selection.contains(g.world(x,floor[c],z)))r.partial=true;if(x<=1||z<=1||x>=w-2||z>=d-2)r.partial=true;for(int side=0;side<4;side++)if(limit[side][c]>=0){Point wp=side<2?g.world(limit[side][c],y,z):g.world(x,y,limit[side][c]);if(!selection.contains(wp))r.partial=true;}for(int[]dir:DIRECTIONS){int ax=x+dir[0],az=z+dir[1];if(ax<0||az<0||ax>=w||az>=d)continue;int n=az*w+ax;if(interior[n]==0||roomAt[n]!=-1||Math.abs(floor[n]-floor[c])>1)continue;roomAt[n]=r.id;queue.addLast(n);}}rooms.add(r);added.add(r);}
        // Rooms on this layer get local union indices 0..n-1 in the order they were added. Their
        // global ids run upward from base, so other-base maps a global id back to its local index.
        // A cell counts as an edge when one to three code-1 blocks, solid on this layer and the
        // one below, lead to interior at distance 2 to 4. It is added once per direction that
        // qualifies. Scanning +x and +z up to four cells through support joins rooms, so walls up
        // to three thick do not split a plate.
        Union layerUnion=new Union();for(Room r:added)r.local=layerUnion.add();int base=rooms.size()-added.size();for(Room r:added)for(int c:r.cells){int x=c%w,z=c/w;for(int[]dir:DIRECTIONS){int dx=dir[0],dz=dir[1];if(g.at(x+dx,y,z+dz)!=1||g.at(x+dx,y-1,z+dz)!=1)continue;for(int k=2;k<=4;k++){int px=x+dx*k,pz=z+dz*k;if(px<0||pz<0||px>=w||pz>=d)break;if(interior[pz*w+px]!=0){r.edge.add(c);break;}if(g.at(px,y,pz)!=1)break;}}for(int[]dir:new int[][]{{1,0},{0,1}})for(int k=1;k<=4;k++){int px=x+dir[0]*k,pz=z+dir[1]*k;if(px>=w||pz>=d)break;int other=roomAt[pz*w+px];if(other>=0){layerUnion.join(r.local,other-base);break;}if(!support(g.at(px,y,pz)))break;}}
        // Each layer-union root becomes one Plate, and its id equals its index in plates because
        // both counters advance together. lastCeiling remembers each column's latest ceiling
        // (y+1). A room whose floor sits at most three above that ceiling joins the lower plate.
        // For example, a plate on layer 12 leaves ceiling 13, and a room above it with floor 14
        // gives 14-13=1, so the two merge.
        Map<Integer,Plate>rootPlate=new LinkedHashMap<>();for(Room r:added){int root=layerUnion.root(r.local);Plate p=rootPlate.get(root);if(p==null){p=new Plate(plateUnion.add(),y,r.floor);plates.add(p);rootPlate.put(root,p);}r.plate=p.id;p.rooms.add(r);p.size+=r.cells.size();p.partial|=r.partial;p.floor=Math.min(p.floor,r.floor);for(int c:r.cells){if(lastPlate[c]>=0&&r.floor-lastCeiling[c]<=3)plateUnion.join(p.id,lastPlate[c]);lastPlate[c]=p.id;lastCeiling[c]=(short)(y+1);}}}
        // Groups appear in order of their lowest plate because join keeps the smaller root. Plates
        // under 12 cells are ignored, and stable floors are the levels of plates at least a
        // quarter the size of the largest. A group spanning more than 12 is hollow when it has
        // fewer than two stable levels, or when its tallest plate exceeds 12 and covers over 80%
        // of the span. A hollow group keeps only large plates 4 to 12 high. For example, a single
        // plate from floor 60 to ceiling 90 fails that height test, so it only adds to hollow.
        // Rooms under 6 cells are dropped.
        Map<Integer,List<Plate>>groups=new LinkedHashMap<>();for(Plate p:plates)groups.computeIfAbsent(plateUnion.root(p.id),ignored->new ArrayList<>()).add(p);List<Room>selectedRooms=new ArrayList<>();int buildings=0,partial=0,hollow=0,roomCount=0;for(List<Plate>source:groups.values()){List<Plate>usable=source.stream().filter(p->p.size>=12).toList();if(usable.isEmpty())continue;int max=usable.stream().mapToInt(p->p.size).max().orElse(0);Set<Integer>stableFloors=new LinkedHashSet<>();for(Plate p:usable)if(p.size>=max*0.25)stableFloors.add(p.floor);int min=usable.stream().mapToInt(p->p.floor).min().orElse(0),top=usable.stream().mapToInt(p->p.y+1).max().orElse(0),tall=usable.stream().mapToInt(p->p.y+1-p.floor).max().orElse(0);boolean looksHollow=top-min>12&&(stableFloors.size()<2||tall>12&&(double)tall/(top-min)>0.8);List<Plate>selected=usable;if(looksHollow){selected=usable.stream().filter(p->p.size>=max*0.25).filter(p->p.y+1-p.floor>=4&&p.y+1-p.floor<=12).toList();if(selected.isEmpty()){hollow++;continue;}}if(selected.stream().anyMatch(p->p.partial))partial++;int id=buildings++;for(Plate p:selected)for(Room r:p.rooms)if(r.cells.size()>=6){r.building=id;selectedRooms.add(r);roomCount++;}}
        // The error key follows a precedence: any hollow group wins over any partial group, which
        // wins over finding no interior at all.
        if(selectedRooms.isEmpty()){if(hollow>0)throw new UserException("error.hollow");if(partial>0)throw new UserException("error.partial");throw new UserException("error.no_interior");}
        // List.copyOf stores an unmodifiable copy of the plan, and the lights count in Stats is
        // that plan's size.
        LightingPlanner.Output out=LightingPlanner.plan(g,selection,settings,selectedRooms);Stats stats=new Stats(buildings,partial,hollow,roomCount,candidates,out.plan().size(),out.floors(),out.litFloors(),out.windowSkipped());return new Result(List.copyOf(out.plan()),stats);}
    /**
     * minX and minZ start at the grid width and depth while the maxima start at 0, so the first
     * visited cell sets the bounding box. floor is lowered to the minimum of the room's cell
     * floors.
     */
    static final class Room{final int id,y;int floor,minX,maxX,minZ,maxZ,plate=-1,local,building;final List<Integer>cells=new ArrayList<>(),floors=new ArrayList<>(),edge=new ArrayList<>();boolean partial;Room(int id,int y,int floor,int w,int d){this.id=id;this.y=y;this.floor=floor;minX=w;minZ=d;}}
    /**
     * size sums the interior cells of every room on the plate, and floor is the lowest room floor.
     */
    static final class Plate{final int id,y;int floor,size;boolean partial;final List<Room>rooms=new ArrayList<>();Plate(int id,int y,int floor){this.id=id;this.y=y;this.floor=floor;}}
    /**
     * A disjoint-set over list indices in which root halves the path as it climbs. join always
     * hangs the larger root under the smaller, so each set's root is its lowest index.
     */
    static final class Union{final List<Integer>parents=new ArrayList<>();int add(){int i=parents.size();parents.add(i);return i;}int root(int i){while(parents.get(i)!=i){parents.set(i,parents.get(parents.get(i)));i=parents.get(i);}return i;}void join(int a,int b){a=root(a);b=root(b);if(a!=b)parents.set(Math.max(a,b),Math.min(a,b));}}
}
