/*
 * Turns image bytes read from a document's chip into an Android Bitmap. decodeImage picks the
 * decoder by MIME type: the two JPEG 2000 types go to decodeJpeg2000, and every other type goes to
 * BitmapFactory. decodeJpeg2000 first fills a jj2000 parameter list and finds where the codestream
 * starts. It then builds the decoding stages from the codestream header, each stage wrapping the
 * one before it, and copies every tile's samples into one ARGB pixel array.
 */
package ge.androidgames.nfcpassportreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.entropy.decoder.EntropyDecoder;
import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.Coord;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.quantization.dequantizer.Dequantizer;
import jj2000.j2k.roi.ROIDeScaler;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;

/**
 * Decodes the images that a document's chip holds: JPEG and PNG through BitmapFactory, JPEG 2000
 * ("image/jp2", common for faces) through jj2000, which Android cannot decode itself.
 */
public class ImageUtil {

    /**
     * The comparison ignores case, so "IMAGE/JP2" also takes the jj2000 path. A null mimeType
     * matches neither type, because equalsIgnoreCase with a null argument gives false, so it goes
     * to BitmapFactory.
     */
    public static Bitmap decodeImage(Context context, String mimeType, InputStream inputStream) throws IOException {
        if ("image/jp2".equalsIgnoreCase(mimeType) || "image/jpeg2000".equalsIgnoreCase(mimeType)) {
            return decodeJpeg2000(inputStream);
        }
        return BitmapFactory.decodeStream(inputStream);
    }

    /**
     * One component is grey (a second one, alpha, is left out), three are RGB. jj2000's own Decoder draws with AWT, so its decoding
     * chain is built here by hand.
     */
    private static Bitmap decodeJpeg2000(InputStream inputStream) throws IOException {
        // These fixed entries go in first. The loop below then adds each stage's own declared
        // defaults on top of them.
        ParameterList defaults = new ParameterList();
        String[][] decoderDefaults = {{"rate", "-1"}, {"nbytes", "-1"}, {"parsing", "on"}, {"ncb_quit", "-1"},
                {"l_quit", "-1"}, {"m_quit", "-1"}, {"poc_quit", "off"}, {"one_tp", "off"}, {"comp_transf", "on"}};
        for (String[] parameter : decoderDefaults) {
            defaults.put(parameter[0], parameter[1]);
        }
        // Each info row holds the parameter name at index 0 and its default at index 3. Only rows
        // with a non-null default are copied, and a later stage overwrites an earlier stage's
        // entry of the same name. A null info array is skipped by the loop guard.
        for (String[][] info : new String[][][]{EntropyDecoder.getParameterInfo(), HeaderDecoder.getParameterInfo(),
                ROIDeScaler.getParameterInfo(), InvCompTransf.getParameterInfo()}) {
            for (int i = 0; info != null && i < info.length; i++) {
                String[] parameter = info[i];
                if (parameter[3] != null) {
                    defaults.put(parameter[0], parameter[3]);
                }
            }
        }
        // The working list takes the collected defaults as its fallback, so any name not set on it
        // resolves to them.
        ParameterList parameters = new ParameterList(defaults);

        // The wrapper lets the file format reader and the header decoder seek within the stream.
        ISRandomAccessIO in = new ISRandomAccessIO(inputStream);
        FileFormatReader fileFormat = new FileFormatReader(in);
        fileFormat.readFileFormat();
        // For a JP2 file the codestream starts after the boxes. A bare codestream starts at offset
        // 0.
        in.seek(fileFormat.JP2FFUsed ? fileFormat.getFirstCodeStreamPos() : 0);

        HeaderInfo headerInfo = new HeaderInfo();
        HeaderDecoder header = new HeaderDecoder(in, parameters, headerInfo);
        // The original bit depth of each component is kept for the dequantizer, the component
        // transform and the scaling to 8 bits below.
        int components = header.getNumComps();
        DecoderSpecs specs = header.getDecoderSpecs();
        int[] depths = new int[components];
        for (int c = 0; c < components; c++) {
            depths[c] = header.getOriginalBitDepth(c);
        }
        // The stages must be built in this order, because each one reads from the stage built
        // before it: bitstream, entropy decoding, ROI descaling, dequantizing, then the inverse
        // wavelet.
        BitstreamReaderAgent bitstream = BitstreamReaderAgent.createInstance(in, header, parameters, specs, false, headerInfo);
        EntropyDecoder entropy = header.createEntropyDecoder(bitstream, parameters);
        ROIDeScaler roi = header.createROIDeScaler(entropy, parameters, specs);
        Dequantizer dequantizer = header.createDequantizer(roi, depths, specs);
        InverseWT wavelet = InverseWT.createInstance(dequantizer, specs);
        // Decodes at the resolution level that the bitstream reports.
        wavelet.setImgResLevel(bitstream.getImgRes());
        BlkImgDataSrc image = new InvCompTransf(new ImgDataConverter(wavelet, 0), specs, depths, parameters);

        // Two components still give one grey channel, and four or more give three colours, so any
        // component past the third is never read.
        int width = image.getImgWidth(), height = image.getImgHeight(), colours = components < 3 ? 1 : 3;
        int[] pixels = new int[width * height];
        // Every pixel starts as opaque black, so channel values can be ORed in. An area that no
        // block covers stays black.
        Arrays.fill(pixels, 0xFF000000);
        Coord tiles = image.getNumTiles(null);
        for (int ty = 0; ty < tiles.y; ty++) {
            for (int tx = 0; tx < tiles.x; tx++) {
                image.setTile(tx, ty);
                for (int c = 0; c < colours; c++) {
                    DataBlkInt block = new DataBlkInt();
                    block.ulx = 0;
                    block.uly = 0;
                    block.w = image.getTileCompWidth(image.getTileIdx(), c);
                    block.h = image.getTileCompHeight(image.getTileIdx(), c);
                    block = (DataBlkInt) image.getInternCompData(block, c);
                    // Decoded samples are centred on zero. Adding 2^(depth-1) makes them unsigned,
                    // and the result is then clamped to 0..max and scaled to 0..255. For example,
                    // with depth 8: shift is 128 and max is 255, so -128 becomes 0 and 127 becomes
                    // 255. With depth 12, 4095 also becomes 255.
                    int shift = 1 << (depths[c] - 1), max = (1 << depths[c]) - 1;
                    // The component's origin relative to the image origin; it is 0 when the
                    // component is not subsampled or offset.
                    int x0 = image.getCompULX(c) - image.getImgULX(), y0 = image.getCompULY(c) - image.getImgULY();
                    for (int y = 0; y < block.h; y++) {
                        for (int x = 0; x < block.w; x++) {
                            int sample = block.data[block.offset + y * block.scanw + x] + shift;
                            int value = Math.max(0, Math.min(max, sample)) * 255 / max;
                            int p = (y0 + y) * width + x0 + x;
                            // Grey copies the value into R, G and B by multiplying by 0x10101, so
                            // value 200 gives 0xFFC8C8C8. For colour, c = 0, 1 and 2 are shifted
                            // by 16, 8 and 0 bits into R, G and B.
                            pixels[p] |= colours == 1 ? value * 0x10101 : value << (16 - 8 * c);
                        }
                    }
                }
            }
        }
        // The pixel array is row-major, with width ints per row.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
