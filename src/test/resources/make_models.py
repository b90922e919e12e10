"""Makes the tiny test models: spm.model and vocab.txt (SentencePiece), embedding.onnx and
classifier.onnx. Run from this folder with Debian's python3-numpy, python3-onnx and
python3-sentencepiece: /usr/bin/python3 make_models.py"""
import io
import numpy as np
import onnx
import sentencepiece as spm
from onnx import TensorProto, helper, numpy_helper

CORPUS = """From: John Smith
To: Ann Lee
Subject: Leave request for next week
Sent: Monday, March 3
Hi team,
Please approve the leave request for next week.
I approve this request, go ahead with the order.
Approved, you can go ahead.
Yes, this looks good to me, approved.
I do not approve this request.
Dont approve the purchase order, the budget is closed.
Request denied, we cannot accept the invoice.
No, this is rejected, please do not proceed.
Can you send me the report by Friday?
The meeting is moved to Thursday at ten.
We shipped the parts and the invoice is attached.
Thanks,
Thanks for your help with the budget.
Best regards,
Kind regards, Ann
Regards, John
----- Original Message -----
""" * 3

HEADER = ["From:", "To:", "Subject:", "Sent:", "from:", "to:", "subject:", "sent:"]
SIGN_OFF = ["Regards", "regards", "Thanks", "thanks"]
DIM = 384

model = io.BytesIO()
spm.SentencePieceTrainer.train(sentence_iterator=iter(CORPUS.splitlines()), model_writer=model,
                               vocab_size=200, hard_vocab_limit=False, character_coverage=1.0,
                               user_defined_symbols=HEADER + SIGN_OFF)
open("spm.model", "wb").write(model.getvalue())
sp = spm.SentencePieceProcessor(model_proto=model.getvalue())
pieces = [sp.id_to_piece(i) for i in range(sp.get_piece_size())]
open("vocab.txt", "w", encoding="utf-8").write("\n".join(pieces) + "\n")

# Token table: seeded noise, and dimensions 0, 1 and 2 carry the class of the piece
# (header, sign-off, other words); special pieces and bare punctuation carry none.
table = np.random.default_rng(7).standard_normal((len(pieces), DIM)).astype(np.float32)
table[:, :3] = 0
for i, piece in enumerate(pieces):
    if piece in HEADER:
        table[i, 0] = 6
    elif piece in SIGN_OFF:
        table[i, 1] = 6
    elif i > 2 and any(c.isalnum() for c in piece):
        table[i, 2] = 1

# Embedding: masked mean of the token vectors, [batch, n] ids -> [batch, 384].
ids = helper.make_tensor_value_info("input_ids", TensorProto.INT64, ["batch", "n"])
mask = helper.make_tensor_value_info("attention_mask", TensorProto.INT64, ["batch", "n"])
out = helper.make_tensor_value_info("embeddings", TensorProto.FLOAT, ["batch", DIM])
graph = helper.make_graph([
    helper.make_node("Gather", ["table", "input_ids"], ["tokens"]),
    helper.make_node("Cast", ["attention_mask"], ["maskf"], to=TensorProto.FLOAT),
    helper.make_node("Unsqueeze", ["maskf"], ["mask3"], axes=[2]),
    helper.make_node("Mul", ["tokens", "mask3"], ["masked"]),
    helper.make_node("ReduceSum", ["masked"], ["total"], axes=[1], keepdims=0),
    helper.make_node("ReduceSum", ["maskf"], ["count"], axes=[1], keepdims=1),
    helper.make_node("Div", ["total", "count"], ["embeddings"]),
], "embedding", [ids, mask], [out], [numpy_helper.from_array(table, "table")])
onnx.save(helper.make_model(graph, opset_imports=[helper.make_opsetid("", 11)]), "embedding.onnx")

# Classifier: four logits read off dimensions 0, 1 and 2; class 3 only from Vectorize's own rule.
weights = np.zeros((DIM, 4), np.float32)
weights[0, 0] = weights[1, 1] = weights[2, 2] = 4
bias = np.array([0, 0, 0, -5], np.float32)
x = helper.make_tensor_value_info("input", TensorProto.FLOAT, [DIM])
logits = helper.make_tensor_value_info("logits", TensorProto.FLOAT, [4])
graph = helper.make_graph([
    helper.make_node("MatMul", ["input", "weights"], ["product"]),
    helper.make_node("Add", ["product", "bias"], ["logits"]),
], "classifier", [x], [logits], [numpy_helper.from_array(weights, "weights"), numpy_helper.from_array(bias, "bias")])
onnx.save(helper.make_model(graph, opset_imports=[helper.make_opsetid("", 11)]), "classifier.onnx")
