/**
 * Holds int constants shared by any class that implements or names this interface, each computed
 * once when the interface is initialized. Most values are a hex count times 0x40, so they are
 * multiples of 64, and four of them are negated. Two frame sizes are copied from CodecConfig and
 * turned into 16-unit block counts. Fields initialize in textual order, so the
 * CodecConfig.configure(90) call made while offsetU is set runs after the frame counts are copied.
 */
interface Constants {
  /**
   * Because these values come from method calls, they are not compile-time constants: other
   * classes read them at run time instead of inlining them, and reading one triggers
   * initialization of this interface.
   */
  public static final int offsetG6 = initOffsetG6();
  public static final int offsetH6 = initOffsetH6();
  public static final int offsetI6 = initOffsetI6();
  public static final int offsetJ6 = initOffsetJ6();
  public static final int offsetK = initOffsetK();
  public static final int offsetL6 = initOffsetL6();
  public static final int offsetM2 = initOffsetM2();
  /**
   * Read from CodecConfig at this point in the initialization order, which is before the
   * configure(90) call made for offsetU.
   */
  public static final int frameByteCount = CodecConfig.frameByteCount;
  public static final int frameBitCount = CodecConfig.frameBitCount;
  /**
   * The method reads frameByteCount, so this line must stay below it; if it were moved above, the
   * call would see the default 0 and give 2.
   */
  public static final int paddedBlocksP = initPaddedBlocksP();
  /**
   * Rounds frameBitCount up to whole 16-bit blocks and adds 4: 100 bits gives (100 + 15) / 16 = 7,
   * plus 4 = 11.
   */
  public static final int paddedBlocksQ = (frameBitCount + 0x10 - 1) / 0x10 + 4;
  public static final int offsetR = initOffsetR();
  public static final int offsetS = initOffsetS();
  public static final int offsetT = initOffsetT();
  /**
   * Initializing this field also calls CodecConfig.configure(90), so moving it changes which
   * fields are set before that call.
   */
  public static final int offsetU = initOffsetU();
  public static final int offsetV = initOffsetV();
  public static final int offsetW = initOffsetW();
  /**
   * The only offset equal to zero.
   */
  public static final int offsetX = initOffsetX();
  public static final int offsetY = initOffsetY();
  public static final int offsetZ = initOffsetZ();
  /**
   * offsetZ and offsetA are both 8 * 64 = 512; offsetB, offsetC and offsetM are -512.
   */
  public static final int offsetA = initOffsetA();
  public static final int offsetB = initOffsetB();
  public static final int offsetC = initOffsetC();
  public static final int offsetD = initOffsetD();
  public static final int offsetE = initOffsetE();
  public static final int offsetF = initOffsetF();
  public static final int offsetG = initOffsetG();
  public static final int offsetH = initOffsetH();
  public static final int offsetI = initOffsetI();
  public static final int offsetJ = initOffsetJ();
  /**
   * Same value as offsetM2 and offsetN: 0x140 * 0x40 = 320 * 64 = 20480.
   */
  public static final int offsetK2 = initOffsetK2();
  public static final int offsetL = initOffsetL();
  public static final int offsetM = initOffsetM();
  public static final int offsetN = initOffsetN();
  public static final int offsetO = initOffsetO();
  public static final int offsetP = initOffsetP();
  public static final int offsetQ = initOffsetQ();
  public static final int offsetR2 = initOffsetR2();
  public static final int offsetS2 = initOffsetS2();
  public static final int offsetT2 = initOffsetT2();
  public static final int offsetU2 = initOffsetU2();
  public static final int offsetV2 = initOffsetV2();
  public static final int offsetW2 = initOffsetW2();
  public static final int offsetX2 = initOffsetX2();
  public static final int offsetY2 = initOffsetY2();
  public static final int offsetZ2 = initOffsetZ2();
  public static final int offsetAa = initOffsetAa();
  public static final int offsetAb = initOffsetAb();
  public static final int offsetAc = initOffsetAc();
  public static final int offsetAd = initOffsetAd();
  public static final int offsetAe = initOffsetAe();
  public static final int offsetAf = initOffsetAf();
  public static final int offsetAg = initOffsetAg();
  public static final int offsetAh = initOffsetAh();
  public static final int offsetAi = initOffsetAi();
  public static final int offsetAj = initOffsetAj();
  public static final int offsetAk = initOffsetAk();
  public static final int offsetAl = initOffsetAl();
  public static final int offsetAm = initOffsetAm();

  private static int initOffsetG6() {
    // 0x190 * 0x40 = 400 * 64 = 25600.
    return 0x190 * 0x40;
  }

  private static int initOffsetH6() {
    return 0x3E8 * 0x40;
  }

  private static int initOffsetI6() {
    return 0x578 * 0x40;
  }

  private static int initOffsetJ6() {
    return 0x12C * 0x40;
  }

  private static int initOffsetK() {
    return 0x1CC * 0x40;
  }

  private static int initOffsetL6() {
    return 0x2A8 * 0x40;
  }

  private static int initOffsetM2() {
    return 0x140 * 0x40;
  }

  private static int initPaddedBlocksP() {
    // Ceiling of frameByteCount / 16, plus 2: 33 bytes gives (33 + 15) / 16 = 3, so 5.
    return (frameByteCount + 0x10 - 1) / 0x10 + 2;
  }

  private static int initOffsetR() {
    // 16 * 64 - 1 = 1023, one below a multiple of 64, unlike the other scaled values.
    return 0x10 * 0x40 - 1;
  }

  private static int initOffsetS() {
    return 0x78 * 0x40;
  }

  private static int initOffsetT() {
    return 0x3C * 0x40;
  }

  private static int initOffsetU() {
    // Runs once, as a side effect of initializing offsetU, after frameByteCount, frameBitCount and
    // both block counts have been read.
    CodecConfig.configure(90);
    return 0x28 * 0x40;
  }

  private static int initOffsetV() {
    return 0x3C * 0x40;
  }

  private static int initOffsetW() {
    return 0x28 * 0x40;
  }

  private static int initOffsetX() {
    return 0x0;
  }

  private static int initOffsetY() {
    return 0x1C * 0x40;
  }

  private static int initOffsetZ() {
    return 0x8 * 0x40;
  }

  private static int initOffsetA() {
    return 0x8 * 0x40;
  }

  private static int initOffsetB() {
    // 0 - 8 * 64 = -512.
    return 0x0 - 0x8 * 0x40;
  }

  private static int initOffsetC() {
    return 0x0 - 0x8 * 0x40;
  }

  private static int initOffsetD() {
    return 0xC * 0x40;
  }

  private static int initOffsetE() {
    return 0xC * 0x40;
  }

  private static int initOffsetF() {
    return 0x18 * 0x40;
  }

  private static int initOffsetG() {
    return 0x258 * 0x40;
  }

  private static int initOffsetH() {
    return 0xA0 * 0x40;
  }

  private static int initOffsetI() {
    return 0x8 * 0x40;
  }

  private static int initOffsetJ() {
    return 0xC * 0x40;
  }

  private static int initOffsetK2() {
    return 0x140 * 0x40;
  }

  private static int initOffsetL() {
    return 0x154 * 0x40;
  }

  private static int initOffsetM() {
    return 0x0 - 0x8 * 0x40;
  }

  private static int initOffsetN() {
    return 0x140 * 0x40;
  }

  private static int initOffsetO() {
    return 0xA0 * 0x40;
  }

  private static int initOffsetP() {
    return 0x4 * 0x40;
  }

  private static int initOffsetQ() {
    return 0x38 * 0x40;
  }

  private static int initOffsetR2() {
    return 0x3C * 0x40;
  }

  private static int initOffsetS2() {
    return 0x64 * 0x40;
  }

  private static int initOffsetT2() {
    return 0x40 * 0x40;
  }

  private static int initOffsetU2() {
    // 0 - 244 * 64 = -15616, the most negative value here.
    return 0x0 - 0xF4 * 0x40;
  }

  private static int initOffsetV2() {
    return 0x118 * 0x40;
  }

  private static int initOffsetW2() {
    return 0x190 * 0x40;
  }

  private static int initOffsetX2() {
    return 0x4B0 * 0x40;
  }

  private static int initOffsetY2() {
    // 0x640 * 0x40 = 1600 * 64 = 102400, the largest of the offset fields.
    return 0x640 * 0x40;
  }

  private static int initOffsetZ2() {
    return 0x28 * 0x40;
  }

  private static int initOffsetAa() {
    return 0x19 * 0x40;
  }

  private static int initOffsetAb() {
    // A plain literal, not scaled by 0x40.
    return 2133;
  }

  private static int initOffsetAc() {
    return 0xC * 0x40;
  }

  private static int initOffsetAd() {
    return 0x48 * 0x40;
  }

  private static int initOffsetAe() {
    return 0x3C * 0x40;
  }

  private static int initOffsetAf() {
    return 0x8C * 0x40;
  }

  private static int initOffsetAg() {
    return 0x28 * 0x40;
  }

  private static int initOffsetAh() {
    return 0xA0 * 0x40;
  }

  private static int initOffsetAi() {
    return 0x50 * 0x40;
  }

  private static int initOffsetAj() {
    return 0x1E0 * 0x40;
  }

  private static int initOffsetAk() {
    return 0x320 * 0x40;
  }

  private static int initOffsetAl() {
    return 0x8 * 0x40;
  }

  private static int initOffsetAm() {
    return 0x8 * 0x40;
  }
}
